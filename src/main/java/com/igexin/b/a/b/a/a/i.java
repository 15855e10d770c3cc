/*
 * Handles messages on the main thread and acts on the shared d instance, choosing a branch by
 * message.what for codes 0 to 5. Cases 2 and 5 expect message.obj to hold a Socket and a Boolean
 * respectively. Unknown codes are ignored.
 */
package com.igexin.b.a.b.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.Socket;

class i extends Handler {
    final d a;

    public i(d manager) {
        // Binding to the main looper means every case below runs on the UI thread, whichever
        // thread posted the message.
        super(Looper.getMainLooper());
        this.a = manager;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                if (!this.a.j()) {
                    this.a.e();
                }
                return;
            case 1:
                this.a.k = false;
                return;
            case 2:
                // The cast throws ClassCastException if a sender puts anything other than a
                // Socket, or null, in obj.
                this.a.a((Socket) message.obj);
                return;
            case 3:
                if (!this.a.i()) {
                    return;
                }
                this.a.g();
                return;
            case 4:
                this.a.k();
                // When j, i and h are all null, the static call gets false and the i(), f() and
                // g() branching is skipped.
                if (this.a.j == null && this.a.i == null && this.a.h == null) {
                    com.igexin.push.core.a.f.a().e(false);
                    return;
                } else if (!this.a.i()) {
                    this.a.f();
                    return;
                } else {
                    this.a.g();
                    return;
                }
            case 5:
                if (this.a.i()) {
                    com.igexin.b.a.c.b.a("S-SM|tcp already close reconnect immediately");
                    // Unboxing throws NullPointerException if obj is null, so senders of code 5
                    // must attach a Boolean.
                    com.igexin.push.core.a.f.a().e(((Boolean) message.obj).booleanValue());
                    return;
                }
                com.igexin.b.a.c.b.a("S-SM|reconnect will run after close");
                this.a.f();
                return;
            default:
                return;
        }
    }
}
