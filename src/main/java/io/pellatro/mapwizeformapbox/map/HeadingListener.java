/*
 * Callback receiving whole-degree compass headings that OrientationListener reports only when they
 * change.
 */
package io.pellatro.mapwizeformapbox.map;

interface HeadingListener {
    void onHeadingChanged(float heading);
}
