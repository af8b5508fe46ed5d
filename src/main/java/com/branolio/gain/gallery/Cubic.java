package com.branolio.gain.gallery;

public class Cubic implements Easing {
    public double easeOut(double time, double start, double end, double duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    public double easeIn(double time, double start, double end, double duration) {
        return end * (time /= duration) * time * time + start;
    }

    public double easeInOut(double time, double start, double end, double duration) {
        double ret = 0;
        if ((time /= duration / 2) < 1) {
            ret = end / 2 * time * time * time + start;
        } else {
            ret = end / 2 * ((time -= 2) * time * time + 2) + start;
        }
        return ret;
    }
}
