/*
 * Runnable that either leaves the chat screen for MainActivity or asks the chat WebView page for
 * its avatar URL and display name. owner is a ChatWebViewClient, and its own owner field is cast
 * to ChatActivity in every branch, so the cast fails for any other owner type.
 */
package app.chat.handlers;

import android.content.Intent;
import android.webkit.WebView;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;

/**
 * Mode 0 and the default behave the same. Mode 1 reads the avatar. owner.owner must be a
 * ChatActivity.
 */
public final class ChatNavTask implements Runnable {
    public final int mode;
    public final ChatWebViewClient owner;

    public ChatNavTask(ChatWebViewClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) this.owner.owner;
                Intent intent = new Intent(chatActivity, MainActivity.class);
                // An existing MainActivity in the task comes forward and the activities above it
                // are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chatActivity.startActivity(intent);
                // finish() after startActivity also removes this ChatActivity, so it does not stay
                // in the back stack even when CLEAR_TOP finds no MainActivity below it.
                chatActivity.finish();
                return;
            case 1:
                // Read avatar and name from the page and report them via the AvatarBridge interface
                WebView webView = ((ChatActivity) this.owner.owner).webView;
                // With a null WebView nothing is read, and no AvatarBridge callback follows.
                if (webView != null) {
                    // After 300 ms the script tries a live-avatar element, then a data-e2e avatar
                    // img, and strips backticks at either end of the URL. The name comes from the
                    // first matching name, nickname or h1 element. Both fields default to empty
                    // strings. The result goes as a JSON string to window.AvatarBridge, which
                    // exists only if an object was registered under that name. Errors from that
                    // call are caught inside the page.
                    webView.evaluateJavascript("(function(){ function run(){  var result = { avatar:'', name:'' };  var liveAvatar = document.querySelector('[class*=\"live-avatar\"], [class*=\"liveAvatar\"]');  if (liveAvatar) {    var img = liveAvatar.querySelector('img') || liveAvatar;    if (img.tagName === 'IMG') {      result.avatar = (img.src || img.getAttribute('data-src') || '').replace(/^`|`$/g, '');    } else {      var innerImg = liveAvatar.querySelector('img');      if (innerImg) result.avatar = (innerImg.src || innerImg.getAttribute('data-src') || '').replace(/^`|`$/g, '');    }  }  if (!result.avatar) {    var ua = document.querySelector('[data-e2e*=\"user-avatar\"] img, [data-e2e*=\"avatar\"] img');    if (ua) result.avatar = (ua.src || ua.getAttribute('data-src') || '').replace(/^`|`$/g, '');  }  var nameEl = document.querySelector('[data-e2e=\"user-info\"] [class*=\"name\"], [class*=\"nickname\"], h1');  if (nameEl) result.name = nameEl.innerText.trim();  try { window.AvatarBridge.onAvatarData(JSON.stringify(result)); } catch(e){}} setTimeout(run, 300); })();", null);
                    return;
                }
                return;
            default:
                ChatActivity chatActivity2 = (ChatActivity) this.owner.owner;
                Intent intent2 = new Intent(chatActivity2, MainActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chatActivity2.startActivity(intent2);
                chatActivity2.finish();
                return;
        }
    }
}
