// Sends window.__sendText to the conversation named window.__sendName on the chat page and
// reports once through AndroidBridge.onSendResult(1 or 0, reason).
(function () {
    var name = String(window.__sendName || '').trim();
    var text = String(window.__sendText || '');
    // A newer run or window.__sendCancelled stops this one without a report
    var run = (window.__sendSeq || 0) + 1;
    window.__sendSeq = run;
    window.__sendCancelled = false;
    window.__sendRunning = true;
    var reported = false;

    function log(msg) { console.log('[SEND] ' + msg); }
    function stopped() { return window.__sendCancelled || window.__sendSeq !== run; }
    function report(ok, reason) {
        if (reported || stopped()) return;
        reported = true;
        window.__sendRunning = false;
        log((ok ? 'ok: ' : 'fail: ') + reason);
        try { AndroidBridge.onSendResult(ok ? 1 : 0, reason); } catch (e) { log('bridge: ' + e); }
    }
    // Calls find() every 300 ms until it returns something, then done(it); fail after tries
    function waitFor(find, tries, done, failReason) {
        var t = setInterval(function () {
            if (stopped()) { clearInterval(t); log('cancelled'); return; }
            var found = null;
            try { found = find(); } catch (e) {}
            if (found) { clearInterval(t); done(found); return; }
            if (--tries <= 0) { clearInterval(t); report(false, failReason); }
        }, 300);
    }
    function click(el) {
        ['mousedown', 'mouseup', 'click'].forEach(function (type) {
            el.dispatchEvent(new MouseEvent(type, { bubbles: true, cancelable: true, view: window }));
        });
    }
    function findConversation() {
        var items = document.querySelectorAll('.conversationConversationItemwrapper');
        for (var i = 0; i < items.length; i++) {
            var nodes = items[i].querySelectorAll('*');
            for (var j = 0; j < nodes.length; j++) {
                if (nodes[j].children.length === 0 && (nodes[j].textContent || '').trim() === name) return items[i];
            }
        }
        return null;
    }
    // The message box, once the opened chat's title (outside the list) shows the name
    function findInput() {
        var nodes = document.querySelectorAll('body *');
        var opened = false;
        for (var i = 0; i < nodes.length && !opened; i++) {
            opened = nodes[i].children.length === 0 && (nodes[i].textContent || '').trim() === name
                && !nodes[i].closest('.conversationConversationItemwrapper');
        }
        if (!opened) return null;
        return document.querySelector('[contenteditable="true"]') || document.querySelector('textarea');
    }
    function inputText(box) {
        return box.tagName === 'TEXTAREA' ? box.value : (box.textContent || '');
    }

    if (!name || !text) { report(false, '会话名或内容为空'); return; }
    log('open ' + name);
    waitFor(findConversation, 20, function (item) {
        click(item);
        waitFor(findInput, 20, function (box) {
            box.focus();
            if (box.tagName === 'TEXTAREA') {
                var setter = Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype, 'value').set;
                setter.call(box, text);
                box.dispatchEvent(new Event('input', { bubbles: true }));
            } else {
                document.execCommand('selectAll', false, null);
                document.execCommand('insertText', false, text);
            }
            log('typed ' + text.length + ' chars');
            setTimeout(function () {
                if (stopped()) { log('cancelled'); return; }
                var enter = { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true };
                box.dispatchEvent(new KeyboardEvent('keydown', enter));
                box.dispatchEvent(new KeyboardEvent('keypress', enter));
                box.dispatchEvent(new KeyboardEvent('keyup', enter));
                // The message box empties once the page has taken the message
                waitFor(function () { return inputText(box).trim() === '' ? box : null; }, 10, function () {
                    report(true, '已发送给 ' + name);
                }, '发送后输入框未清空');
            }, 300);
        }, '未找到输入框');
    }, '会话列表中未找到: ' + name);
})();
