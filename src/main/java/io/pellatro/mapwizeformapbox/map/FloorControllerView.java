/*
 * Builds and drives a vertical, scrollable column of floor buttons. setFloors creates one square
 * TextView per floor, labelled with the floor number, and then marks the requested floor as
 * selected. A tap turns the button's label back into a Double. selectFloor then restyles every
 * button and reports the floor to the FloorControllerListener. Text colour marks floors listed in
 * highlightedFloors. onMeasure can cap the view's height at maxHeight.
 */
package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.pellatro.mapwizeformapbox.R;

import java.util.ArrayList;
import java.util.List;

class FloorControllerView extends ScrollView {
    /**
     * Sentinel -1 meaning no height cap; maxHeight starts at this value, so the view is uncapped
     * until setMaxHeight is called.
     */
    public static int noHeightLimit = -1;
    private LinearLayout buttonContainer;
    private FloorControllerListener listener;
    private List<Double> floors;
    /**
     * Buttons whose floor is in this list get the main colour for their text, all others get
     * black; the list starts empty.
     */
    private List<Double> highlightedFloors = new ArrayList<>();
    private int maxHeight = noHeightLimit;

    public FloorControllerView(@NonNull Context context) {
        super(context);
        initView();
    }

    /**
     * The floor comes from parsing the button label, so labels must stay plain numeric text: "2"
     * parses to 2.0, which equals a listed floor of 2.0. Passing false lets the listener be
     * notified.
     */
    private void onFloorButtonClick(View view) {
        TextView button = (TextView) view;
        Double floor = Double.parseDouble(button.getText().toString());
        selectFloor(floor, false);
    }

    /**
     * Walks every button and gives the selected background only to the one whose label matches
     * floor. When dontCallListener is true the restyle happens without a callback.
     */
    private void selectFloor(@NonNull Double floor, boolean dontCallListener) {
        for(int i = 0; i < buttonContainer.getChildCount(); i++) {
            TextView button = (TextView) buttonContainer.getChildAt(i);
            Double buttonFloor = Double.parseDouble(button.getText().toString());

            if (floor.equals(buttonFloor)) {
                button.setBackgroundResource(R.drawable.rounded_button_selected);
            } else {
                button.setBackgroundResource(R.drawable.rounded_button);
            }

            if (highlightedFloors.indexOf(buttonFloor) != -1) {
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
            } else {
                button.setTextColor(Color.BLACK);
            }
        }
        if (this.listener != null && !dontCallListener) {
            this.listener.onFloorClick(floor);
        }
    }

    private void initView() {
        this.setVerticalScrollBarEnabled(false);
        int floorButtonSize = (int) this.getContext().getResources().getDimension(R.dimen.pellatro_floor_button_size);
        this.buttonContainer = new LinearLayout(this.getContext());
        // The container is exactly one button wide, and its height wraps the stacked buttons.
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(floorButtonSize, LayoutParams.WRAP_CONTENT));
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setBackgroundColor(Color.TRANSPARENT);
        this.addView(buttonContainer);
    }

    public void clear() {
        buttonContainer.removeAllViews();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setFloorClickListener(@NonNull FloorControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the same background and text colouring as selectFloor but never calls the listener.
     */
    public void setSelectedFloor(@NonNull Double floor) {
        for(int i = 0; i < buttonContainer.getChildCount(); i++) {
            TextView button = (TextView) buttonContainer.getChildAt(i);
            Double buttonFloor = Double.parseDouble(button.getText().toString());


            if (floor.equals(buttonFloor)) {
                button.setBackgroundResource(R.drawable.rounded_button_selected);
            } else {
                button.setBackgroundResource(R.drawable.rounded_button);
            }

            if (highlightedFloors.indexOf(buttonFloor) != -1) {
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
            } else {
                button.setTextColor(Color.BLACK);
            }
        }
    }

    public void setFloors(@NonNull List<Double> floors, @NonNull Double floor) {
        int floorButtonSize = (int) this.getContext().getResources().getDimension(R.dimen.pellatro_floor_button_size);
        // Any earlier buttons are dropped before the new list is built.
        buttonContainer.removeAllViews();
        this.floors = floors;
        for(Double buttonFloor : this.floors) {
            TextView textView = new TextView(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(floorButtonSize, floorButtonSize);
            params.setMargins(0, 5, 0, 5);
            textView.setElevation(4);
            textView.setLayoutParams(params);
            // Whole floors are shown without a decimal part, so 2.0 becomes "2" and -1.0 becomes
            // "-1", while 1.5 stays "1.5".
            if (buttonFloor%1 != 0) {
                textView.setText(String.valueOf(buttonFloor));
            } else {
                textView.setText(String.valueOf(Math.round(buttonFloor)));
            }
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.rounded_button);
            textView.setOnClickListener(view -> {
                onFloorButtonClick(view);
            });
            buttonContainer.addView(textView);
        }
        // The initial selection is applied with the listener suppressed, so filling the controller
        // doesn't count as a floor click.
        selectFloor(floor, true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int height = MeasureSpec.getSize(heightMeasureSpec);

            //set the height of scrollview to wrap_content to prevent it from taking all space.
            if (maxHeight != noHeightLimit && height > maxHeight) {
                height = maxHeight;
            }

            // AT_MOST lets the scroll view stay shorter than this height when there are only a few
            // buttons.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.height = height;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so measurement still completes with whatever spec was reached even
            // if an exception was printed above.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public interface FloorControllerListener {
        void onFloorClick(@NonNull Double floor);
    }
}
