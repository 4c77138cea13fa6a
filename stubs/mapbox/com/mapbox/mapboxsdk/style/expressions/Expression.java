// Stand-in for the Mapbox Maps SDK's Expression (the SDK is a native renderer that cannot run on
// a JVM): an operator and its arguments, kept as given.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("step", input, defaultOutput, stops);
    }

    @Override
    public String toString() {
        // Arguments print in their own brackets, with strings unquoted: get("name") gives ["get",
        // [name]] here, where the SDK gives ["get", "name"].
        return "[\"" + operator + "\", " + Arrays.deepToString(arguments) + "]";
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public String toString() {
            return input + ", " + output;
        }
    }
}
