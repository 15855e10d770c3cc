// Stand-in for GeTui's GTNotificationMessage (com.igexin.sdk.message): a notification push (the stand-in sends none).
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
