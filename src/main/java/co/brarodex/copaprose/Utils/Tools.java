/*
 * Static helpers shared across screens: they apply asset fonts to text widgets, slide temporary
 * banners in from the top of a layout, run reveal and pulse animations, reformat date strings for
 * Mexican Spanish display, validate form fields and ask for storage permission. The date helpers
 * chain together: parseDate produces text shaped like "MMM, dd, yyyy, hh: mm a", and the list,
 * header, detail and Calendar parsers read that same shape back. The banner helpers share one
 * timing plan. Each banner starts 1000 px above its place, slides down over 700 ms, waits six
 * seconds and slides back up. A touch starts that exit at once.
 */
package co.brarodex.copaprose.Utils;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.brarodex.copaprose.AppConfigurator;
import co.brarodex.copaprose.R;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

    /**
     * Anchored at both ends, so find() behaves as a whole-string match; the final label must be
     * two to six letters after the last dot.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Anchored only at the start, so "12345678901" would still match; validatePhone adds a length
     * check to make this an exact ten-digit test.
     */
    public static final Pattern VALID_PHONE_NUMBER_REGEX =
            Pattern.compile("^[0-9]{10}", Pattern.CASE_INSENSITIVE);

    /**
     * The plus requires at least one digit, so the empty string does not match.
     */
    public static final Pattern STRING_ONLY_NUMBER =
            Pattern.compile("^[0-9]+$", Pattern.CASE_INSENSITIVE);

    public static CountDownTimer timer;
    public static ProgressDialog progress;


    /**
     * Sent with requestPermissions so the activity's permission result callback can tell this
     * request apart from others.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;


    //Set Typefaces for TextView
    public static void setBoldTextView(TextView textView, Context context) {
        // Loads the bold face from the application's assets on every call, using the font path
        // held in AppConfigurator.
        textView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.boldFont));
    }
    //Set Typefaces for EditText
    public static void setBoldEditText(EditText editText, Context context) {
        editText.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.boldFont));
    }
    //Set Typefaces for Button
    public static void setBoldButton(Button button, Context context) {
        button.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.boldFont));
    }

    public static void setRegularTextView(TextView textView, Context context) {
        // Same as the bold setters, but with the regular font path.
        textView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.regularFont));
    }

    public static void setRegularEditText(EditText editText, Context context) {
        editText.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.regularFont));
    }

    public static void setRegularButton(Button button, Context context) {
        button.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), AppConfigurator.regularFont));
    }







    /**
     * Shows the no-internet banner at most once at a time, using the static AppConfigurator flag
     * as a cross-screen guard. Any touch on the banner, or the end of its six-second timer, clears
     * that flag.
     */
    public static void noInternetAlert(final Context context, final RelativeLayout mainView) {
        // A banner is already on screen or still animating, so a second one is not stacked on top
        // of it.
        if (AppConfigurator.noInternetAlertInScreen) {
            return;
        }
        // Inflating with mainView as parent but without attaching gives the view
        // RelativeLayout.LayoutParams, which the move handler below casts to.
        final View layout = LayoutInflater.from(context).inflate(R.layout.no_internet_alert, mainView, false);
        // The flag is set before the view is added, so calls made during the entry animation are
        // already rejected.
        AppConfigurator.noInternetAlertInScreen = true;
        layout.setOnTouchListener(new View.OnTouchListener() {
            int initialY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The flag is cleared on every touch event, not only when the banner finishes
                // leaving, so a new call can add another banner while this one is sliding out.
                AppConfigurator.noInternetAlertInScreen = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The finger's starting Y is kept so that later moves can be turned into a
                        // relative drag distance.
                        initialY = (int) event.getY();
                        // Pressing immediately starts the 700 ms slide back up by 1000 px, which
                        // is the same exit the timer uses.
                        layout.animate().translationYBy(-1000).setDuration(700);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int eventY = (int) event.getY();

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();

                        // The drag delta is added to the current top margin. For example, a margin
                        // of 0, a start at y=50 and a move to y=20 give -30, which is applied.
                        // Dragging downward to a margin of 10 or more is ignored, so the banner
                        // can only be pushed up.
                        int newmargin = lp.topMargin + (eventY - initialY);
                        if (newmargin < 10) {
                            lp.topMargin = newmargin;
                            layout.setLayoutParams(lp);
                        }
                        break;
                }
                // Returning true consumes every event, so touches never reach the views underneath
                // the banner.
                return true;
            }
        });

        // The banner starts 1000 px above its laid-out spot. Translating by +1000 ends at 0, its
        // natural position.
        layout.setTranslationY(-1000);
        layout
                .animate()
                .translationYBy(1000)
                .setDuration(700)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The timer starts only after the entry animation ends, so the banner
                        // stays fully visible for six seconds. onTick is empty because only the
                        // finish matters.
                        new CountDownTimer(6000, 1000) {
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // The flag is cleared as the exit begins, not when it ends.
                                AppConfigurator.noInternetAlertInScreen = false;
                                layout.animate().translationYBy(-1000).setDuration(700);
                            }
                        }.start();
                    }
                }).start();
        // The view is added after the animation is started. The animation is applied once the view
        // is attached and drawn.
        mainView.addView(layout);
    }

    /**
     * Same banner behaviour as noInternetAlert with the slow-internet layout, but with no guard
     * flag, so repeated calls stack several banners.
     */
    public static void slowInternetAlert(final Context context, final RelativeLayout mainView) {
        final View layout = LayoutInflater.from(context).inflate(R.layout.slow_internet_alert, mainView, false);

        layout.setOnTouchListener(new View.OnTouchListener() {
            int initialY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = (int) event.getY();
                        layout.animate().translationYBy(-1000).setDuration(700);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int eventY = (int) event.getY();

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();

                        int newmargin = lp.topMargin + (eventY - initialY);
                        if (newmargin < 10) {
                            lp.topMargin = newmargin;
                            layout.setLayoutParams(lp);
                        }
                        break;
                }
                return true;
            }
        });

        layout.setTranslationY(-1000);
        layout
                .animate()
                .translationYBy(1000)
                .setDuration(700)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        new CountDownTimer(6000, 1000) {
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                layout.animate().translationYBy(-1000).setDuration(700);
                            }
                        }.start();
                    }
                }).start();
        mainView.addView(layout);
    }

    //Notification Handler
    public static void notification(final Context context, final ViewGroup mainView, String message) {
        //Set Layout to mainView
        final View layout = LayoutInflater.from(context).inflate(R.layout.notification, mainView, false);
        ImageView iconNotification = (ImageView) layout.findViewById(R.id.iv_notification_icon);
        // An empty icon value from AppConfigurator means no custom icon, so the bundled default
        // drawable is shown instead. The same drawable is also the error fallback when a remote
        // icon fails to load.
        if ("".equals(AppConfigurator.getAppIcon(context))) {
            Picasso.with(context).load(R.drawable.app_icon_default_brarodex).transform(new NewCircleTransform(context)).error(R.drawable.app_icon_default_brarodex).into(iconNotification);
        }else {
            Picasso.with(context).load(AppConfigurator.getAppIcon(context)).transform(new NewCircleTransform(context)).error(R.drawable.app_icon_default_brarodex).into(iconNotification);
        }
        //Set the message if the text view exists
        try {
            // The message view is optional in the notification layout. When the lookup returns
            // null, the banner shows without text.
            final TextView messageNotification = (TextView) layout.findViewById(R.id.messageNotification);
            if (messageNotification != null) {
                messageNotification.setText(message);
            }
        } catch (Exception e) {
        }
        layout.setOnTouchListener(new View.OnTouchListener() {
            int initialY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = (int) event.getY();
                        layout.animate().translationYBy(-1000).setDuration(700);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int eventY = (int) event.getY();

                        ViewGroup.LayoutParams lp = layout.getLayoutParams();
                        // The layout-params class depends on the parent type, because inflating
                        // against mainView gives params of that parent's class. Both branches
                        // apply the same margin rule as the other banners.
                        if (mainView instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lp;
                            int newmargin = layoutParams.topMargin + (eventY - initialY);
                            if (newmargin < 10) {
                                layoutParams.topMargin = newmargin;
                                // Passing the original lp object is enough, because layoutParams
                                // is the same object after the cast.
                                layout.setLayoutParams(lp);
                            }
                        } else if (mainView instanceof CoordinatorLayout) {
                            CoordinatorLayout.LayoutParams  layoutParams = (CoordinatorLayout.LayoutParams) lp;
                            int newmargin = layoutParams.topMargin + (eventY - initialY);
                            if (newmargin < 10) {
                                layoutParams.topMargin = newmargin;
                                layout.setLayoutParams(lp);
                            }
                        }
                        break;
                }
                return true;
            }
        });

        layout.setTranslationY(-1000);
        layout
                .animate()
                .translationYBy(1000)
                .setDuration(700)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        new CountDownTimer(6000, 1000) {
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                layout.animate().translationYBy(-1000).setDuration(700);
                            }
                        }.start();
                    }
                }).start();
        mainView.addView(layout);
    }

    //CircleRevealAnimation Handler
    public static Animator circleRevealAnimation(RelativeLayout mView, Context context, int centerX, int centerY, int initialRadius, int finalRadius, int color, long duration) {
        // Below Lollipop the circular reveal API does not exist, so nothing happens and null is
        // returned. Callers must check for null before adding listeners.
        Animator anim = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim = ViewAnimationUtils.createCircularReveal(mView, centerX, centerY, initialRadius,
                    finalRadius);
            // color is a color resource id that is resolved through the context, not an ARGB
            // value.
            mView.setBackgroundColor(ContextCompat.getColor(context, color));
            // A duration of zero or less keeps the animator's default duration.
            if (duration > 0) {
                anim.setDuration(duration);
            }
            anim.start();
        }
        return anim;
    }







    public static String getScreenSize(Context context) {
        // Masking screenLayout keeps only the size bits. Extra-large and undefined sizes fall to
        // the default branch and return the sentence instead of a size name.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String sizeName;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            default:
                sizeName = "Screen size is neither large, normal or small";
        }
        return sizeName;
    }

    /**
     * Pulses the pager: it grows to 115% around its centre over 500 ms, then shrinks back to
     * normal size over another 500 ms.
     */
    public static void scaleAnimation(final ViewPager viewPager, Context context) {
        AnimationSet anim = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1, 1.15f, 1, 1.15f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.addAnimation(scale);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        // fillAfter holds the enlarged scale after the first half ends, so the view does not snap
        // back before the shrink starts.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


                AnimationSet anim2 = new AnimationSet(true);
                ScaleAnimation scale2 = new ScaleAnimation(1.15f, 1, 1.15f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                anim2.addAnimation(scale2);
                anim2.setDuration(500);
                anim2.setInterpolator(new DecelerateInterpolator());
                // fillAfter is false, so the view ends at its normal size with no transform left
                // applied.
                anim2.setFillAfter(false);

                viewPager.startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewPager.startAnimation(anim);
    }

    /**
     * Dates
     */

    public static String parseToLongDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss", new Locale("es", "MX"));
        Date d = null;
        try {
            d = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("es", "MX"));
            // The day and month names are capitalised by hand because the locale's display names
            // may start in lowercase.
            dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);

            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("es", "MX"));
            monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);

            date = dayName + " " + String.valueOf(cal.get(Calendar.DATE)) + " " + monthName + " " + cal.get(Calendar.YEAR);

            SimpleDateFormat time = new SimpleDateFormat("hh: mm a", new Locale("es", "MX"));
            date = date + ", " + time.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Expects ISO-like "yyyy-MM-dd'T'HH:mm:ss" input and builds "Mon, D, YYYY, hh: mm a". That
     * shape matches the "MMM, dd, yyyy, hh: mm a" pattern read by the list, header, detail and
     * Calendar parsers below. Unparseable input is returned as it was given.
     */
    public static String parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("es", "MX"));
        Date d = null;
        try {
            d = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, new Locale("es", "MX"));
            monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);

            date = monthName + ", " + String.valueOf(cal.get(Calendar.DATE)) + ", " + cal.get(Calendar.YEAR);

            SimpleDateFormat time = new SimpleDateFormat("hh: mm a", new Locale("es", "MX"));
            date = date + ", " + time.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Reads text in parseDate's output shape and returns only the time part, such as "hh: mm a".
     * The month/day/year string built first is replaced by the time before the method returns.
     */
    public static String parseDateHourList (String date) {
        final String OLD_FORMAT = "MMM, dd, yyyy, hh: mm a";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, new Locale("es", "MX"));
        Date d = null;
        try {
            d = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, new Locale("es", "MX"));

            date = monthName + ", " + String.valueOf(cal.get(Calendar.DATE)) + ", " + cal.get(Calendar.YEAR);

            SimpleDateFormat time = new SimpleDateFormat("hh: mm a", new Locale("es", "MX"));
            date = time.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Produces "DayName D MonthName" with no year or time, from text in parseDate's output shape.
     */
    public static String parseDateStringForHeader(String dateString) {
        final String OLD_FORMAT = "MMM, dd, yyyy, hh: mm a";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, new Locale("es", "MX"));
        Date d = null;
        try {
            d = sdf.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("es", "MX"));
            String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("es", "MX"));

            dateString = dayName + " " + String.valueOf(cal.get(Calendar.DATE))+ " " + monthName;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // capitalize runs even after a failed parse, so it then acts on the original input. An
        // empty input throws here.
        dateString = capitalize(dateString);
        return dateString;
    }

    /**
     * Like the header version, but it adds the year and the 12-hour time after a comma.
     */
    public static String parseDateStringForDetail (String dateString) {
        final String OLD_FORMAT = "MMM, dd, yyyy, hh: mm a";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, new Locale("es", "MX"));
        Date d = null;
        try {
            d = sdf.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("es", "MX"));
            String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("es", "MX"));

            dateString = dayName + " " + String.valueOf(cal.get(Calendar.DATE))+ " " + monthName + " " + cal.get(Calendar.YEAR);

            SimpleDateFormat time = new SimpleDateFormat("hh: mm a", new Locale("es", "MX"));
            dateString = dateString + ", " + time.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        dateString = capitalize(dateString);
        return dateString;
    }

    /**
     * Parse failures are only logged. The returned Calendar then still holds the current moment
     * from getInstance, not an error value.
     */
    public static Calendar parseDateStringToDate(String dateString) {
        final String OLD_FORMAT = "MMM, dd, yyyy, hh: mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, new Locale("es", "MX"));

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return cal;
    }

    public static Date parseDateStringToDateForSearch(String dateString) {
        // Uses the device's default locale and a two-digit year. Input that cannot be parsed
        // returns null.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy");
        Date d = null;

        try {
            d = fmt.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Upper-cases only the first character and leaves the rest as given. Empty input throws
     * StringIndexOutOfBoundsException, and null input throws NullPointerException.
     */
    public static String capitalize(final String line) {
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    /**
     * Keeps each word's first character as it is, lowercases the rest of the word, and collapses
     * runs of spaces. Each word is followed by one space, so "HELLO  WORLD" becomes "Hello World "
     * with a trailing space.
     */
    public static String toLowercaseSentenceType(String line) {
        String[] parts = line.split(" ");
        String result = "";
        for (String part : parts) {
            if (part.isEmpty()) continue;
            result += part.substring(0, 1);
            result += part.substring(1, part.length()).toLowerCase();
            result += " ";
        }
        return result;
    }



    /**
     * Field Validations
     */
    public static boolean validateEmail(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        // find() on this fully anchored pattern accepts only strings that match in full, in any
        // letter case.
        return matcher.find();
    }

    public static boolean validatePhone(String phone) {
        // The early length check makes the start-anchored pattern require exactly ten digits.
        // Eleven digits are rejected here, before the regex runs.
        if (phone.length() != 10) {
            return false;
        }

        Matcher matcher = VALID_PHONE_NUMBER_REGEX.matcher(phone);
        return matcher.find();
    }

    public static boolean stringOnlyNumbers(String myString) {
        Matcher matcher = STRING_ONLY_NUMBER.matcher(myString);
        // Because the pattern is anchored at both ends, this is true only when every character is
        // an ASCII digit.
        return matcher.find();
    }

    /**
     * Returns true when every character equals the first, so a one-character string is true. An
     * empty string throws at charAt(0).
     */
    public static boolean allSameLetter(String password){
        char firstChar = password.charAt(0);
        for(int i = 1; i < password.length(); i++){
            if(firstChar != password.charAt(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Password Validation
     */
    public static boolean validatePassword(String firstName, String lastName, String password) {
        // The leading lookaheads check the whole input's length (eight or more) and its character
        // classes before the body runs. The body then consumes one letter or digit at a time. At
        // each position, the text may not begin with "evolve", firstName or lastName, so those
        // words are rejected anywhere in the password. Characters outside letters and digits make
        // the match fail.
        final String PASSWORD_PATTERN = "^" + "(?=.{8,}$)" +
                "(?=.*[a-z])" +
                "(?=.*[A-Z])" +
                "(?=.*\\d)" +
                "((?!evolve)" +
                "(?!" + Pattern.quote(firstName) + ")" +
                "(?!" + Pattern.quote(lastName) + ")" +
                "([a-zA-Z\\d])\\2?" +
                "(?!\\2))+$";

        Pattern pattern;
        // Case-insensitive matching also applies to the name and "evolve" checks, so "EVOLVE" or a
        // capitalised name is rejected too.
        pattern = Pattern.compile(PASSWORD_PATTERN, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkPermission(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system suggests explaining the need, a dialog is shown first, and the
                // request is sent only when the positive button is pressed. Cancelling the dialog
                // sends no request.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                // False is returned on both request paths, even though the user may grant the
                // permission moments later. Callers retry after the permission callback arrives.
                return false;
            }
        }
        return true;
    }

}
