package com.ixretia.wasp.examples;

import javax.xml.rpc.holders.IntHolder;

/**
 * The Java service of the README SOAP example (published at <code>/calc</code> by
 * <code>conf/wasp.xml</code>, document/literal, and at <code>/calc/encoded</code>, rpc/encoded;
 * its WSDL is generated from this class): simple, array, bean and holder parameters, and a
 * declared exception.
 */
public class CalculatorService {
    public int add(int a, int b) {
        return a + b;
    }

    public int sum(int[] values) {
        int s = 0;
        for (int i = 0; values != null && i < values.length; i++) {
            s += values[i];
        }
        return s;
    }

    /** @return the point moved by (dx, dy) */
    public Point move(Point p, int dx, int dy) {
        Point r = new Point();
        r.setX(p.getX() + dx);
        r.setY(p.getY() + dy);
        return r;
    }

    /**
     * Moves each listed point by (dx, dy) in place, so a point listed twice (a shared,
     * multi-reference value of an encoded call) moves twice.
     * @return the same points
     */
    public Point[] shift(Point[] points, int dx, int dy) {
        for (int i = 0; i < points.length; i++) {
            points[i].setX(points[i].getX() + dx);
            points[i].setY(points[i].getY() + dy);
        }
        return points;
    }

    /** Adds <code>step</code> to the counter (an INOUT part). */
    public void increment(IntHolder counter, int step) {
        counter.value += step;
    }

    public int divide(int a, int b) throws CalculatorException {
        if (b == 0) {
            throw new CalculatorException("division of " + a + " by zero");
        }
        return a / b;
    }

    /** A point (a Java bean). */
    public static class Point {
        private int x;
        private int y;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    /** The declared exception of <code>divide</code>. */
    public static class CalculatorException extends Exception {
        public CalculatorException(String message) {
            super(message);
        }
    }
}
