// The sized in-app card pages (layout_small/medium/large.html) share this script: InAppWebView calls
// setUpCreative(base64Creative, closeButton, platform), and the page reports back through the "Android" bridge.
function paint(el, bg) {
  if (!bg) return;
  if (bg.url) {
    var url = Android.getImageUrl(bg.url);
    if (url) el.style.backgroundImage = 'url("' + url + '")';
  } else if (bg.rgbaHex) {
    el.style.backgroundColor = bg.rgbaHex;
  }
}
function text(parent, content) {
  if (!content || !content.text) return;
  var p = document.createElement('p');
  p.className = 'text';
  p.textContent = content.text;
  p.style.color = content.color;
  p.style.fontSize = content.size + 'px';
  p.style.textAlign = content.align;
  parent.appendChild(p);
}
function setUpCreative(base64, closeButton, platform) {
  var creative = JSON.parse(decodeURIComponent(escape(atob(base64))));
  var card = creative.fb_push_card || {};
  var root = document.getElementById('card');
  root.innerHTML = '';
  root.style.borderRadius = (card.cornerRadius || 0) + 'px';
  if (card.backdropColor) document.body.style.backgroundColor = card.backdropColor;
  if (card.hero) {
    var hero = document.createElement('div');
    hero.id = 'hero';
    if (card.hero.height > 0) hero.style.height = card.hero.height + 'px';
    paint(hero, card.hero.background);
    text(hero, card.hero.content);
    root.appendChild(hero);
  }
  if (card.body) {
    var body = document.createElement('div');
    paint(body, card.body.background);
    text(body, card.body.content);
    root.appendChild(body);
  }
  var actions = document.createElement('div');
  actions.id = 'actions';
  ((card.actions && card.actions.actions) || []).forEach(function (action, index) {
    var button = document.createElement('button');
    button.textContent = action.content ? action.content.text : '';
    button.style.backgroundColor = action.backgroundColor;
    if (action.content) button.style.color = action.content.color;
    button.onclick = function () { Android.onActionButtonClicked(index); };
    actions.appendChild(button);
  });
  root.appendChild(actions);
  if (closeButton) {
    var close = document.createElement('button');
    close.id = 'close';
    close.textContent = '\u00d7';
    close.onclick = function () { Android.onClose(); };
    root.appendChild(close);
  }
  Android.onPageLoaded();
  Android.onSetupCreativeCompleted();
}
