// The page's half of the SolnelinNative bridge, loaded by index.html and firmware.html.
var bridgePrefix = 'page' + Date.now(), bridgeCount = 0, bridgePending = {};

// Calls a native action; settles when the app answers through window.__nativeResult.
function callNative(action, params) {
  return new Promise(function (resolve, reject) {
    var id = bridgePrefix + ':' + (++bridgeCount);
    bridgePending[id] = { resolve: resolve, reject: reject };
    SolnelinNative.invoke(id, action, JSON.stringify(params || {}));
  });
}

window.__nativeResult = function (id, result) {
  var p = bridgePending[id];
  if (!p) return;
  delete bridgePending[id];
  if (result.ok) p.resolve(result.value); else p.reject(new Error(result.error));
};

// A cloud call through the app: the reply ({status, body, session}), or an error past status 299.
async function cloud(path, method, body) {
  var r = await callNative('http', { path: path, method: method || 'GET', body: body ? JSON.stringify(body) : '' });
  if (r.status < 200 || r.status > 299) throw new Error(r.status === 401 ? 'Увійдіть знову' : 'Помилка сервера ' + r.status);
  return r;
}

function $(id) { return document.getElementById(id); }

// Builds an element with text, so nothing from a reply is read as HTML.
function el(tag, text, parent) {
  var e = document.createElement(tag);
  if (text !== undefined) e.textContent = text;
  if (parent) parent.appendChild(e);
  return e;
}

function say(text) { $('message-text').textContent = text; $('message').showModal(); }

if (localStorage.getItem('theme') === 'night') document.documentElement.className = 'night';
// Sign-out clears localStorage but not the app's theme: each page hands the app its own choice.
callNative('setAppTheme', { theme: localStorage.getItem('theme') === 'night' ? 'night' : 'day' });
