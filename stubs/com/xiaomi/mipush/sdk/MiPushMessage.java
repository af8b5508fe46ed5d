// Stand-in for the Xiaomi push SDK (not served): only the members this app calls.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A push message: its content is the app's own payload (here a JSON text).
 */
public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
