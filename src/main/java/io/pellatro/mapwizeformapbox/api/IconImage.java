package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Icon bytes together with the url they belong to. The array is stored and returned by reference,
 * so changes to it show in this object.
 */
public class IconImage {
    private String url;
    private byte[] imageByte;

    /**
     * Create a IconImage with its url and its bytes
     *
     * @param url       The url
     * @param imageByte The bytes
     */
    public IconImage(@NonNull String url, @NonNull byte[] imageByte) {
        this.url = url;
        this.imageByte = imageByte;
    }

    /**
     * Return the image bytes
     *
     * @return The image bytes
     */
    @NonNull
    public byte[] getImageByte() {
        return imageByte;
    }

    /**
     * Return the image url
     *
     * @return The image url
     */
    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every byte, so the output grows with the image size.
        return "IconImage{" +
                "url='" + url + '\'' +
                ", imageByte=" + Arrays.toString(imageByte) +
                '}';
    }
}
