package com.branolio.gain.gallery;

public interface IDisposable {
    void dispose();
}
