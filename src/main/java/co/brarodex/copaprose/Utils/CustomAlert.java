/*
 * Builds and shows the app's popup dialogs on a Dialog the caller supplies. Each public method
 * replaces the dialog's content with one layout, fills its views from a model or a list, and wires
 * its buttons before showing it. Most of them end in showCustomAlert, which stretches the window
 * to the display width with a wrap-content height and then shows it; showPopup,
 * showStandDetailPopup and showGroupSelectionWarning make the window background transparent and
 * call show themselves. Close and cancel buttons only dismiss the dialog, while actions such as
 * send, add, rate or checkbox taps go to listeners passed in by the caller. Social icons are wired
 * through validateSocialLinksWithAction, and notification dates pass from
 * showNotificationDetailPopup through getNotificationTimestamp and getNotificationTime.
 */
package co.brarodex.copaprose.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.brarodex.copaprose.Adapters.MultipleBusinessAdapter;
import co.brarodex.copaprose.Adapters.MultipleSpeakersAdapter;
import co.brarodex.copaprose.Adapters.MultipleUserTypesAdapter;
import co.brarodex.copaprose.AppConfigurator;
import co.brarodex.copaprose.Models.NotificationModel;
import co.brarodex.copaprose.Models.SpeakerModel;
import co.brarodex.copaprose.Models.StandModel;
import co.brarodex.copaprose.R;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

/**
 * Has no fields, so every method works only on the Context and Dialog it is given, and one
 * instance can build any number of popups one after another.
 */
public class CustomAlert
{


    /**
     * Fills the shared list layout with one row per string through MultipleBusinessAdapter,
     * passing onCheckBoxListener on to the adapter so row taps reach the caller; only the cancel
     * button is handled here.
     */
    public void showBusinessPopup(ArrayList<String> values, Context context,
                                  final Dialog dialog, View.OnClickListener onCheckBoxListener)
    {
        // setContentView replaces whatever the dialog showed before, so a Dialog reused from
        // another popup loses its old views and listeners, and each findViewById below resolves
        // inside this new layout.
        dialog.setContentView(R.layout.popup_multiple_speakers);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        RecyclerView rv_speakers = (RecyclerView)dialog.findViewById(R.id.rv_speakers);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);

        tv_title.setText(R.string.select_option);

        rv_speakers.setLayoutManager(new LinearLayoutManager(context));
        MultipleBusinessAdapter adapter = new MultipleBusinessAdapter(values, context, onCheckBoxListener);
        rv_speakers.setAdapter(adapter);



        // Gives the list a fixed height of 910 pixels, since LayoutParams heights are in pixels,
        // so the list scrolls inside that box instead of sizing the window to its row count.
        android.view.ViewGroup.LayoutParams layoutParams = rv_speakers.getLayoutParams();
        layoutParams.height = 910;
        rv_speakers.setLayoutParams(layoutParams);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Called last so that the content and listeners are in place before the window is sized
        // and shown.
        showCustomAlert(context, dialog);
    }


    /**
     * Generic message box: message goes to the title, text to the body, and type is a string
     * resource id used only to choose the icon. It returns the OK button so a caller can attach
     * its own action; setOnClickListener keeps only one listener, so a caller's listener replaces
     * the dismiss set below and must close the dialog itself if it should close.
     */
    public Button showPopup(String message, int type, String text, boolean showCancelButton, Context context, final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_alert);
        LinearLayout llCancelDivider = (LinearLayout)dialog.findViewById(R.id.alert_button_divider);
        TextView title = (TextView) dialog.findViewById(R.id.tv_title_alert);
        TextView tvText = (TextView) dialog.findViewById(R.id.tv_text);
        Button buttonOk = (Button) dialog.findViewById(R.id.btn1);
        Button buttonCancel = (Button) dialog.findViewById(R.id.btn2);
        ImageView itemImage = (ImageView) dialog.findViewById(R.id.imv_alert_image);
        title.setText(message);
        buttonCancel.setText("Cancel");
        buttonOk.setText("Ok");

        buttonCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        buttonOk.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        buttonCancel.setTextColor(ContextCompat.getColor(context, R.color.white));
        buttonOk.setTextColor(ContextCompat.getColor(context, R.color.white));


        // SRC_IN keeps the rounded shape's outline and alpha but paints it in the configured
        // secondary color, so cancel takes the left-rounded half and OK the right-rounded half of
        // the bottom bar.
        Drawable background = context.getResources().getDrawable(R.drawable.rounded_left_corner);
        background.setColorFilter(AppConfigurator.getSecondaryColor(context), PorterDuff.Mode.SRC_IN);
        buttonCancel.setBackground( background);

        Drawable backgroundOk = context.getResources().getDrawable(R.drawable.rounded_right_corner);
        backgroundOk.setColorFilter(AppConfigurator.getMainColor(context), PorterDuff.Mode.SRC_IN);
        buttonOk.setBackground( backgroundOk);

        // With no cancel button, OK alone spans the bottom, so it switches to a shape with both
        // bottom corners rounded, tinted with colorPrimary through MULTIPLY instead of the
        // configured main color.
        if (!showCancelButton)
        {
            buttonCancel.setVisibility(View.GONE);
            Drawable backgroundFull = context.getResources().getDrawable(R.drawable.rounded_bottom_corners);
            backgroundFull.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));
            buttonOk.setBackground(backgroundFull);
        }

        // The divider between the two buttons would be left hanging without a second button, so it
        // is hidden under the same condition.
        if (!showCancelButton)
        {
            llCancelDivider.setVisibility(View.GONE);
        }


        // An empty message hides the title and pushes the body down with a 130-pixel top margin;
        // the cast means the body's parent in popup_alert must be a RelativeLayout.
        if (message.isEmpty())
        {
            title.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)tvText.getLayoutParams();
            lParams.setMargins(0,130,0,0);
            tvText.setLayoutParams(lParams);
        }

        // The case labels are string resource ids, which are compile-time constants; any other
        // int, 0 included, falls to default and shows the same done icon as doneAlert.
        switch (type)
        {
            case R.string.doneAlert:
                itemImage.setImageResource(R.drawable.done);
                break;

            // When the configured app icon is empty the bundled default is loaded; otherwise the
            // configured value is loaded with the bundled default as the error image, and both
            // paths pass through NewCircleTransform.
            case R.string.defaultAlert:

                if ("".equals(AppConfigurator.getAppIcon(context))) {
                    Picasso.with(context)
                            .load(R.drawable.app_icon_default_brarodex)
                            .transform(new NewCircleTransform(context))
                            .error(R.drawable.app_icon_default_brarodex)
                            .into(itemImage);
                } else {
                    Picasso.with(context)
                            .load(AppConfigurator.getAppIcon(context))
                            .transform(new NewCircleTransform(context))
                            .error(R.drawable.app_icon_default_brarodex)
                            .into(itemImage);
                }
                break;

            case R.string.errorAlert:
                itemImage.setImageResource(R.drawable.fail);
                break;

            case R.string.warningAlert:
                itemImage.setImageResource(R.drawable.alert);
                break;

            default:
               itemImage.setImageResource(R.drawable.done);
               break;
        }

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvText.setText(text);

        // Clearing the window background leaves only the layout's own drawing visible around the
        // popup.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Shown directly rather than through showCustomAlert, so the window keeps the dialog's
        // default width.
        dialog.show();
        return buttonOk;
    }


    /**
     * Fills the speaker card with name, company, brief, photo and four social icons; each icon is
     * active only when its link is non-empty, and the handlers read the speaker again on each tap.
     */
    public void showSpeakerDetailPopup(final SpeakerModel speaker, final Context context, final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_speaker);
        TextView tvBrief = (TextView) dialog.findViewById(R.id.tv_brief);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        TextView tvCompany = (TextView) dialog.findViewById(R.id.tv_company);
        ImageView ivFacebook= (ImageView)dialog.findViewById(R.id.iv_facebook);
        ImageView ivMail= (ImageView)dialog.findViewById(R.id.iv_mail);
        ImageView ivTwitter = (ImageView)dialog.findViewById(R.id.iv_twitter);
        ImageView ivlinkedIn = (ImageView)dialog.findViewById(R.id.iv_linkedin);
        Button ibClose = (Button)dialog.findViewById(R.id.ib_close);

        ImageView ivSpeaker = (ImageView)dialog.findViewById(R.id.iv_speaker);

        // Name is built as "N L", and becomes "D N L" when a degree D is set.
        tvName.setText(speaker.getName() + " " + speaker.getLast_name());
        if (speaker.getDegree() != null && !speaker.getDegree().equals(""))
        {
            tvName.setText(speaker.getDegree() + " " +speaker.getName() + " " + speaker.getLast_name());
        }
        tvBrief.setText(speaker.getBrief());
        tvCompany.setText(speaker.getCompany());
        // Company line: company C and position P give "C - P". With an empty company the line
        // first reads " - P" and is then overwritten by the next block, so it shows just "P".
        if (speaker.getPosition() != null && !speaker.getPosition().equals(""))
        {
            tvCompany.setText(speaker.getCompany() + " - " + speaker.getPosition());
        }

        if (speaker.getCompany() == null || speaker.getCompany().equals(""))
        {
            tvCompany.setText(speaker.getPosition());
        }
        // getApplicationInfo throws when the Facebook app is not installed, which jumps to the
        // catch and opens the plain web link; when the app is installed and enabled, the link is
        // wrapped in its fb scheme so the app opens it. If the second launch fails as well, a
        // toast reports the link as incorrect.
        validateSocialLinksWithAction(ivFacebook, context, speaker.getFacebook_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(speaker.getFacebook_url());
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if (applicationInfo.enabled) {
                        uri = Uri.parse("fb://facewebmodal/f?href=" + speaker.getFacebook_url());
                    }

                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run when context is not an
                    // Activity; the speaker handlers add it, the stand handlers further down do
                    // not.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ex) {
                        Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        validateSocialLinksWithAction(ivMail, context, speaker.getEmail(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto,
                    // addressed to the speaker; when none can handle it the thrown exception is
                    // caught and the toast is shown.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + speaker.getEmail()));
                    context.startActivity(intent.addFlags(FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        validateSocialLinksWithAction(ivTwitter, context, speaker.getTwitter_id(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The stored value is used as the URI itself with no prefix added, so a value
                    // that is not a full URL resolves to no viewer and ends in the toast.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(speaker.getTwitter_id())).addFlags(FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        validateSocialLinksWithAction(ivlinkedIn, context, speaker.getLinked_in_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(speaker.getLinked_in_url())).addFlags(FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A non-empty URL loads with profile_picture as its error image; otherwise the bundled
        // picture is loaded through Picasso too, so both paths get the same circular crop.
        String imageUrl = speaker.getImage();
        if(imageUrl != null  && !imageUrl.equals("")) {
            Picasso.with(context)
                    .load(imageUrl)
                    .error(R.drawable.profile_picture)
                    .transform(new NewCircleTransform(context))
                    .into(ivSpeaker);
        }
        else
        {
            Picasso.with(context)
                    .load(R.drawable.profile_picture)
                    .transform(new NewCircleTransform(context))
                    .error(R.drawable.ic_profile_small)
                    .into(ivSpeaker);
        }

        // ib_close is a Button in popup_speaker but an ImageButton in the stand and notification
        // layouts; each cast must match its own layout.
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showCustomAlert(context, dialog);
    }


    /**
     * Fills the stand card from the stand and its company, optionally showing the user's earlier
     * rating, and shows the window itself instead of through showCustomAlert.
     */
    public void showStandDetailPopup(final StandModel stand, final Context context, final Dialog dialog)
    {
        // The window feature has to be requested before setContentView. The platform rejects
        // feature requests once content has been added, so a reused dialog, whose window already
        // has its decor, keeps the features it was given.
        if (dialog.getWindow().peekDecorView() == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.popup_stand);
        TextView tvBrief = (TextView) dialog.findViewById(R.id.tv_brief);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        TextView tvCompany = (TextView) dialog.findViewById(R.id.tv_company);
        ImageView ivFacebook= (ImageView)dialog.findViewById(R.id.iv_facebook);
        ImageView ivMail= (ImageView)dialog.findViewById(R.id.iv_mail);
        ImageView ivTwitter = (ImageView)dialog.findViewById(R.id.iv_twitter);
        ImageView ivLinkedIn = (ImageView)dialog.findViewById(R.id.iv_linkedin);
        ImageButton ibClose = (ImageButton)dialog.findViewById(R.id.ib_close);
        ImageView ivStand = (ImageView)dialog.findViewById(R.id.iv_speaker);
        TextView tvRateTitle = (TextView) dialog.findViewById(R.id.tv_rate_label);
        RatingBar rbRate = (RatingBar) dialog.findViewById(R.id.rb_rate);

        tvRateTitle.setVisibility(View.GONE);
        tvName.setText(stand.getStand_name());
        tvBrief.setText(stand.getStand_brief());
        // getCompany must return non-null here; it is called again inside each tap handler, so the
        // company is read at tap time, not when the popup is built.
        tvCompany.setText(stand.getCompany().getName());

        validateSocialLinksWithAction(ivFacebook, context, stand.getCompany().getFacebook_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(stand.getCompany().getFacebook_url());
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if (applicationInfo.enabled) {
                        uri = Uri.parse("fb://facewebmodal/f?href=" + stand.getCompany().getFacebook_url());
                    }

                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception ex) {
                        Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        validateSocialLinksWithAction(ivMail, context, stand.getCompany().getWebsite_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String website_url= stand.getCompany().getWebsite_url();
                    if (!website_url.contains("http"))
                    {
                        website_url = "http://" + website_url;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(website_url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        validateSocialLinksWithAction(ivTwitter, context, stand.getCompany().getTwitter_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stand.getCompany().getTwitter_url())));
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        validateSocialLinksWithAction(ivLinkedIn, context, stand.getCompany().getLinked_in_url(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stand.getCompany().getLinked_in_url())));
                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_incorrect_social_link, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The logo follows the same pattern as the speaker photo, with the stand drawable as both
        // the fallback and the error image.
        String imageUrl = stand.getLogo();
        if(imageUrl != null  && !imageUrl.equals("")) {
            Picasso.with(context)
                    .load(imageUrl)
                    .error(R.drawable.stand)
                    .transform(new NewCircleTransform(context))
                    .into(ivStand);
        }
        else
        {
            Picasso.with(context)
                    .load(R.drawable.stand)
                    .transform(new NewCircleTransform(context))
                    .error(R.drawable.stand)
                    .into(ivStand);
        }

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // intValue truncates the score, so 3.7 shows three stars. Any score above 0 makes the bar
        // read-only and shows its label; a null or 0 score leaves the bar interactive and the
        // label hidden.
        if (stand.getUser_score() != null)
        {
            rbRate.setRating(stand.getUser_score().intValue());

            if (stand.getUser_score().intValue() > 0)
            {
                rbRate.setIsIndicator(true);
                tvRateTitle.setVisibility(View.VISIBLE);
            }
        }

        // Transparent background and a direct show, so this window is not stretched to the display
        // width.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Attaches the handler only when the link is non-null and non-empty; otherwise the icon is
     * dimmed to half opacity and gets no listener, so tapping it does nothing.
     */
    private void validateSocialLinksWithAction(ImageView imageView, final Context context, String socialLink, View.OnClickListener onClickListener)
    {
        if (socialLink != null && !socialLink.equals(""))
        {
            imageView.setOnClickListener(onClickListener);
        }
        else
        {
            imageView.setAlpha(0.5f);
        }
    }


    /**
     * Shows only the speaker's first name and photo; the send action is entirely the caller's
     * listener, and cancel only dismisses.
     */
    public void showAskSpeakerPopup(SpeakerModel speaker, Context context, final Dialog dialog, View.OnClickListener onSendClickListener)
    {
        dialog.setContentView(R.layout.popup_ask_speaker);
        ImageView ivSpeaker = (ImageView)dialog.findViewById(R.id.iv_speaker);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);
        Button btnSend= (Button)dialog.findViewById(R.id.btn_send);

        tvName.setText(speaker.getName());

        String imageUrl = speaker.getImage();
        if(imageUrl != null  && !imageUrl.equals("")) {
            Picasso.with(context)
                    .load(imageUrl)
                    .error(R.drawable.profile_picture)
                    .transform(new NewCircleTransform(context))
                    .into(ivSpeaker);
        }
        else
        {
            Picasso.with(context)
                    .load(R.drawable.profile_picture)
                    .transform(new NewCircleTransform(context))
                    .error(R.drawable.ic_profile)
                    .into(ivSpeaker);
        }

        // The caller's send listener is attached as given; nothing here dismisses the dialog after
        // sending.
        btnSend.setOnClickListener(onSendClickListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showCustomAlert(context, dialog);
    }


    /**
     * Uses the same list layout as the business and user-type popups, but leaves the title
     * untouched and the list height as the layout defines it.
     */
    public void showMultipleSpeakersPopup(ArrayList<SpeakerModel> speakers, Context context,
                                          final Dialog dialog, View.OnClickListener onCheckBoxListener)
    {
        dialog.setContentView(R.layout.popup_multiple_speakers);
        RecyclerView rv_speakers = (RecyclerView)dialog.findViewById(R.id.rv_speakers);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);

        rv_speakers.setLayoutManager(new LinearLayoutManager(context));
        MultipleSpeakersAdapter adapter = new MultipleSpeakersAdapter(speakers, context, onCheckBoxListener);
        rv_speakers.setAdapter(adapter);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showCustomAlert(context, dialog);
    }

    /**
     * Same layout and flow as showBusinessPopup, with rows built by MultipleUserTypesAdapter and
     * no fixed list height.
     */
    public void showUserTypePopup(ArrayList<String> values, Context context,
                                  final Dialog dialog, View.OnClickListener onCheckBoxListener)
    {
        dialog.setContentView(R.layout.popup_multiple_speakers);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        RecyclerView rv_speakers = (RecyclerView)dialog.findViewById(R.id.rv_speakers);
        Button btn_cancel = (Button)dialog.findViewById(R.id.btn_cancel);

        tv_title.setText(R.string.select_option);

        rv_speakers.setLayoutManager(new LinearLayoutManager(context));
        MultipleUserTypesAdapter adapter = new MultipleUserTypesAdapter(values, context, onCheckBoxListener);
        rv_speakers.setAdapter(adapter);

        android.view.ViewGroup.LayoutParams layoutParams = rv_speakers.getLayoutParams();
        rv_speakers.setLayoutParams(layoutParams);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showCustomAlert(context, dialog);
    }

    /**
     * Preloads the bar with rating; neither button dismisses on its own, so closing the popup is
     * up to the caller's cancel and send listeners.
     */
    public void showRateActivityPopup(float rating,Context context, final Dialog dialog, View.OnClickListener onCancelListener, View.OnClickListener onSendListener)
    {
        dialog.setContentView(R.layout.popup_rate_activity);
        RatingBar rbRate = (RatingBar)dialog.findViewById(R.id.rb_rate);
        Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);
        Button btnSend= (Button)dialog.findViewById(R.id.btn_send);
        rbRate.setRating(rating);
        btnCancel.setOnClickListener(onCancelListener);
        btnSend.setOnClickListener(onSendListener);
        showCustomAlert(context, dialog);
    }

    /**
     * Only the add button is wired, to the caller's listener; the background is cleared first and
     * the window is then stretched to full width by showCustomAlert.
     */
    public void showPasswordDialog(View.OnClickListener onAddButtonClick, Context context,
                                   final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_password);
        Button btnAdd = (Button)dialog.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(onAddButtonClick);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        showCustomAlert(context, dialog);
    }

    /**
     * Shows a notification's icon, title, body and a formatted time, where the time comes from the
     * schedule date when it can be rebuilt and from the creation date otherwise.
     */
    public void showNotificationDetailPopup(NotificationModel notification, final Context context, final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_notification_detail);
        ImageView ivIcon = (ImageView) dialog.findViewById(R.id.iv_notification_icon);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_notification_title);
        TextView tvText = (TextView) dialog.findViewById(R.id.tv_notification_body);
        TextView tvDate = (TextView) dialog.findViewById(R.id.tv_notification_date);
        ImageButton ibClose = (ImageButton)dialog.findViewById(R.id.ib_close);


        // A sponsor image counts as present only when it is non-null, non-empty and not the
        // literal text "null"; it loads without the circular crop.
        if(notification.getSponsorImage() != null  && !notification.getSponsorImage().equals("") && !notification.getSponsorImage().equals("null")) {
            Picasso.with(context)
                    .load(notification.getSponsorImage())
                    .error(R.drawable.app_activity_default_highlighted)
                    .into(ivIcon);
        }
        else
        {
            // Without a sponsor image the icon falls back to the app icon, chosen the same way as
            // in the default alert.
            if ("".equals(AppConfigurator.getAppIcon(context)))
            {
                Picasso.with(context)
                        .load(R.drawable.app_icon_default_brarodex)
                        .transform(new NewCircleTransform(context))
                        .error(R.drawable.app_icon_default_brarodex)
                        .into(ivIcon);
            }
            else
            {
                Picasso.with(context)
                        .load(AppConfigurator.getAppIcon(context))
                        .transform(new NewCircleTransform(context))
                        .error(R.drawable.app_icon_default_brarodex)
                        .into(ivIcon);
            }
        }

        tvTitle.setText(notification.getTitle());
        tvText.setText(notification.getBody());

        String dateString;
        if (notification.getSchedule_date() != null)
        {
            // Rebuild the schedule date as an ISO 8601 timestamp
            try
            {
                // Splits on the first space and drops any fraction after a dot: "<day>
                // <clock>.<fraction>" becomes "<day>T<clock>Z", the form the parser below expects.
                // A value with no space makes dates[1] throw, which the catch turns into the
                // creation date.
                String[] dates = notification.getSchedule_date().split(" ");
                String datePart = dates[0];
                String timePart = dates[1].split("\\.")[0];
                dateString = datePart + "T" + timePart + "Z";
            }
            catch (Exception e )
            {
                // The creation date goes through the same parser, so it has to be in the same
                // yyyy-MM-dd'T'HH:mm:ss'Z' form.
                dateString = notification.getCreated();
            }
        }
        else
        {
            dateString = notification.getCreated();
        }


        tvDate.setText(getNotificationTimestamp(dateString));



        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showCustomAlert(context, dialog);
    }

    /**
     * Parses the UTC timestamp, formats day, abbreviated month and year in the device's locale and
     * zone, and prefixes the clock part from getNotificationTime, giving "HH:mm a - d MMM yyyy".
     */
    private String getNotificationTimestamp(String dateString)
    {

        String timeString = getNotificationTime(dateString);
        // 'Z' is a quoted literal here, not a zone pattern, so the parser is set to UTC, the zone
        // the trailing Z names; the output is in the device's default time zone.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date mDate=null;
        try {
            mDate = inputFormatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // "d" has no leading zero and "MMM" is the short month name in the default locale, so the
        // 5th shows as "5", not "05".
        SimpleDateFormat day = new SimpleDateFormat("d", Locale.getDefault());
        SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.getDefault());
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());

        String tsDay = day.format(mDate);
        String tsMonth = month.format(mDate);

        String tsYear = year.format(mDate);

        return timeString + " - " + tsDay + " " + tsMonth + " " + tsYear;
    }

    /**
     * Parses the same string again on its own and returns the local clock time followed by the
     * day-period marker.
     */
    private String getNotificationTime(String dateString)
    {

        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date mDate=null;
        try {
            mDate = inputFormatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // HH is the 24-hour clock, so the marker is shown next to it: a 14:05 UTC instant on a
        // device five hours behind UTC reads "09:05 AM".
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat am_pm = new SimpleDateFormat("a", Locale.getDefault());

        String tsHour = hour.format(mDate);
        String tsAmPm = am_pm.format(mDate);
        // Removing dots and spaces turns a marker written as "p. m." in some locales into "pm", so
        // every marker is one word.
        tsAmPm = tsAmPm.replace(".","").replace(" ", "");

        return tsHour + " " + tsAmPm;
    }


    /**
     * Post composer: the image area and send button go to the caller's listeners, cancel
     * dismisses, and a live counter tracks the text length.
     */
    public void showCreatePostPopup(Context context,
                                    final Dialog dialog, View.OnClickListener onAddImageListener,
                                    View.OnClickListener onSendListener)
    {
        dialog.setContentView(R.layout.popup_create_post);
        ImageView ivCreatePost = (ImageView) dialog.findViewById(R.id.iv_new_post);
        EditText etCreatePost = (EditText) dialog.findViewById(R.id.et_new_post);
        final TextView tvLimit = (TextView) dialog.findViewById(R.id.tv_limit);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnSend = (Button) dialog.findViewById(R.id.btn_send);


        etCreatePost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // s.length() counts UTF-16 characters, so 42 typed characters show "42/160"; the
                // watcher only rewrites the label and does not trim or block input.
                tvLimit.setText(String.valueOf(s.length()) +"/160");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the image area is delegated wholly to the caller, which handles picking the
        // image.
        ivCreatePost.setOnClickListener(onAddImageListener);
        btnSend.setOnClickListener(onSendListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showCustomAlert(context, dialog);
    }

    /**
     * Comment composer with the same live "n/160" counter as the post popup, a caller-owned send
     * action and a cancel that only dismisses.
     */
    public void showCreateCommentPopup(Context context,
                                    final Dialog dialog, View.OnClickListener onSendListener)
    {
        dialog.setContentView(R.layout.popup_create_comment);
        EditText etCreateComment = (EditText) dialog.findViewById(R.id.et_new_comment);
        final TextView tvLimit = (TextView) dialog.findViewById(R.id.tv_limit);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnSend = (Button) dialog.findViewById(R.id.btn_send);


        etCreateComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                tvLimit.setText(String.valueOf(s.length()) +"/160");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnSend.setOnClickListener(onSendListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showCustomAlert(context, dialog);
    }


    /**
     * Loads imageUrl as is, with no transform and no error drawable, then shows the window full
     * width over a transparent background.
     */
    public void showImageDetailPopup(final Context context, String imageUrl, final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_image_detail);
        ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_image);
        ImageButton ibClose = (ImageButton)dialog.findViewById(R.id.ib_close);

        Picasso.with(context)
                .load(imageUrl)
                .into(ivImage);

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        showCustomAlert(context, dialog);
    }

    /**
     * Static warning with a single close button; no data is bound, and the window is shown
     * directly at its default width.
     */
    public void showGroupSelectionWarning(Context context, final Dialog dialog)
    {
        dialog.setContentView(R.layout.popup_amd_group_selection_warning);
        Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Display.getSize reports the size in pixels, so on a 1080-pixel-wide display the window
     * becomes 1080 wide while its height wraps the content. The size is logged on every call at
     * error level.
     */
    private void showCustomAlert(Context context, Dialog dialog)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        Log.e("Width", "" + width);
        Log.e("height", "" + height);
        dialog.getWindow().setLayout(width   ,   LinearLayout.LayoutParams.WRAP_CONTENT) ;

        // The layout is set on the window before show, so the popup opens already at full width.
        dialog.show();
    }
}
