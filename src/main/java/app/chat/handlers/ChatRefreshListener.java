/*
 * Pull-to-refresh handler for the chat list. Instead of reloading the page, it resets
 * ChatActivity's load flags, scrolls the conversation list in the background WebView back to the
 * top, and then posts a ChatActivityTask with mode 4 on the main handler 2.2 s later.
 * createBackgroundWebView is called only when the WebView is null or its URL looks like a non-chat
 * page. Those two paths finish the refresh at once, and the normal path does not call
 * finishRefresh here.
 */
package app.chat.handlers;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.galderix.dyxhh.ChatActivity;

public final class ChatRefreshListener implements OnRefreshListener {
    public final ChatActivity activity;

    public ChatRefreshListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        ChatActivity chatActivity = this.activity;
        chatActivity.logMessage("下拉刷新：从当前 DOM 直解（不 reload WebView，更快 + 无重复）");
        // Every loading flag and retry counter is reset so that the next parse starts as a first
        // load. webReady is set false here and back to true below.
        chatActivity.listLoaded = false;
        chatActivity.retryAttempts = 0;
        chatActivity.retryCount = 0;
        chatActivity.listLoading = false;
        chatActivity.shimmerShown = false;
        chatActivity.dataLoaded = false;
        chatActivity.webReady = false;
        chatActivity.waitingForChatList = false;
        try {
            // Load-more is switched off for the refresh. A failure here is ignored so the reset
            // still goes on.
            chatActivity.binding.refreshLayout.setEnableLoadMore(false);
        } catch (Throwable ignored) {
        }
        // webReady is true on every path that follows, including both rebuild paths.
        chatActivity.webReady = true;
        if (chatActivity.backgroundWebView == null) {
            chatActivity.logMessage("刷新：WebView 为空，fallback 到 loadChatPage()");
            chatActivity.createBackgroundWebView();
            refreshLayout.finishRefresh();
            return;
        }
        // Not on the chat page (login, foreign host or message list): reload instead
        try {
            String currentUrl = chatActivity.backgroundWebView.getUrl();
            if (currentUrl != null && !currentUrl.isEmpty() && (currentUrl.contains("login") || currentUrl.contains("passport") || (!currentUrl.contains("douyin.com") && !currentUrl.contains("iesdouyin.com")) || (currentUrl.contains("/message") && !currentUrl.contains("/chat")))) {
                chatActivity.logMessage("刷新：当前 URL 不是 chat 页(" + ChatActivity.describeUrl(currentUrl) + ")，fallback 到 loadChatPage()");
                chatActivity.createBackgroundWebView();
                refreshLayout.finishRefresh();
                return;
            }
        } catch (Throwable ignored) {
        }
        chatActivity.logMessage("刷新：先让会话列表回到顶部，准备从头做首屏解析...");
        if (chatActivity.backgroundWebView != null) {
            try {
                // The script walks up from the first conversation item to an ancestor with
                // overflow auto or scroll and more than 50 px of hidden content, and falls back to
                // list wrappers or the document. It then scrolls to the top every 120 ms until two
                // checks in a row see scrollTop at most 5 or the first item's top between -20 and
                // 160 px, or until 1800 ms pass. A last pass zeroes each scrolled element and
                // fires a scroll event. Its timed steps run asynchronously, within the 2200 ms
                // delay below.
                chatActivity.backgroundWebView.evaluateJavascript("(function(){  function findScrollRoot() {    var candidates = document.querySelectorAll('.conversationConversationItemwrapper');    if (candidates && candidates.length > 0) {      var p = candidates[0];      while (p && p.parentElement) {        p = p.parentElement;        try {          var os = (p.style && p.style.overflow) || '';          var oh = (p.style && p.style.overflowY) || '';          var cs = window.getComputedStyle ? window.getComputedStyle(p) : null;          if (cs) {            var cso = cs.overflowY || cs.overflow || '';            if (!os) os = cso;            if (!oh) oh = cs.overflowY || '';          }          if ((os === 'auto' || os === 'scroll' || oh === 'auto' || oh === 'scroll') && p.scrollHeight > p.clientHeight + 50) {            return p;          }        } catch (e) {}        if (p.tagName === 'BODY' || p === document.documentElement) break;      }    }    var fallback = document.querySelector('div.conversationConversationListwrapper') ||                   document.querySelector('main, section, [class*=\"chat-list\"]') ||                   document.scrollingElement || document.body;    return fallback;  }  function goToTopAndWait(root, onDone, timeoutMs) {    if (!root) { setTimeout(function () { onDone(false); }, 0); return; }    var deadline = Date.now() + (timeoutMs || 1800);    var okCount = 0;    var ti = setInterval(function () {      var firstItem = null;      try {        var cs = document.querySelectorAll('.conversationConversationItemwrapper');        if (cs && cs.length > 0) firstItem = cs[0];      } catch (e) {}      /* 三连击：scrollTo → scrollTop → scrollIntoView */      try { if (root.scrollTo) root.scrollTo({ top: 0, behavior: 'instant' }); } catch (e) {}      try { root.scrollTop = 0; } catch (e) { try { window.scrollTo(0, 0); } catch (e2) {} }      if (firstItem) { try { firstItem.scrollIntoView({ block: 'start', behavior: 'instant', inline: 'nearest' }); } catch (e) {} }      /* 稳定检查：rect.top 在视口顶部附近 或 scrollTop<=5 */      var topped = false;      var rectTop = 9999;      try {        var topVal = root.scrollTop;        if (topVal <= 5) topped = true;        if (firstItem) {          var rt = firstItem.getBoundingClientRect();          rectTop = rt.top;          if (rectTop >= -20 && rectTop <= 160) topped = true;        }      } catch (e) {}      if (topped) {        okCount++;        if (okCount >= 2 || Date.now() + 200 >= deadline) {          clearInterval(ti);          console.log('[ScrollBackToTop] goToTop 完成 topped=true（okCount=' + okCount + ', rect.top=' + rectTop + '）');          setTimeout(function () { onDone(true); }, 260);          return;        }      } else {        okCount = 0;      }      if (Date.now() >= deadline) {        clearInterval(ti);        console.log('[ScrollBackToTop] goToTop 超时 topped=false rect.top=' + rectTop + '（兜底：再做最后一次 scrollIntoView）');        if (firstItem) { try { firstItem.scrollIntoView({ block: 'start', behavior: 'instant', inline: 'nearest' }); } catch (e) {} }        setTimeout(function () { onDone(false); }, 0);        return;      }    }, 120);  }  var root = findScrollRoot();  console.log('[ScrollBackToTop] findScrollRoot=' + (root ? (root.tagName||'?') + ' / ' + (root.className?String(root.className).slice(0,60):'') : 'null'));  goToTopAndWait(root, function (ok) {    /* 最后：window.scrollTo + overflow 容器归零兜底补一轮 */    try { window.scrollTo(0, 0); } catch(e){}    try {      var all = document.querySelectorAll('*');      for (var i=0;i<all.length;i++){        var el = all[i];        var st = getComputedStyle(el);        var oy = st.overflowY;        if ((oy==='auto'||oy==='scroll') && el.scrollHeight - el.clientHeight > 10){          if (el.scrollTop !== 0){ el.scrollTop = 0; el.dispatchEvent(new Event('scroll',{bubbles:true})); }        }      }    } catch(e){}    console.log('[ScrollBackToTop] 最终完成 ok=' + ok);  }, 1800);})();", null);
            } catch (Throwable ignored) {
            }
        }
        try {
            // The native list is also reset to its first row, and failures are ignored.
            chatActivity.binding.chatList.scrollToPosition(0);
        } catch (Throwable ignored) {
        }
        // Mode 4 runs 2200 ms later on the main thread, once the page-side scroll has had time to
        // finish. The refresh indicator is not finished by this method on this path.
        chatActivity.mainHandler.postDelayed(new ChatActivityTask(chatActivity, 4), 2200);
    }
}
