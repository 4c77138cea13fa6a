package io.pellatro.mapwizeformapbox.map;

/**
 * Text look of the venue and place labels.
 */
final class TextStyles {
    static final Float[] TEXT_OFFSET = new Float[]{1.2f, 0f};
    static final float TEXT_HALO_WIDTH = 1.5f;
    static final String[] TEXT_FONT = new String[]{"Open Sans Regular", "Arial Unicode MS Regular"};
    static final float TEXT_SIZE = 12f;

    private TextStyles() {
    }
}
