// The page's side of the VFFApp bridge: each command goes out as {"id","op","arg"}; the app answers
// {"id","res"} and pushes events as {"ev",…}.
(function () {
  var ops = {
    'state': {}, 'connect': {keep: false}, 'disconnect': {}, 'pause': {min: 15},
    'locations': {}, 'list': {}, 'choose': {name: ''}, 'forget': {}, 'ping': {}, 'best': {},
    'speed.start': {}, 'speed.get': {}, 'diag.start': {kind: 'leak', host: ''}, 'diag.get': {},
    'check': {}, 'traffic': {}, 'log': {}, 'log.clear': {}, 'sysvpn': {}, 'security': {},
    'opts': {}, 'opts.set': {key: 'zoom', value: '115'}, 'opts.export': {}, 'opts.import': {code: ''},
    'apps': {}, 'icon': {pkg: ''}, 'presets': {}, 'bypass.many': {pkgs: [], value: true},
    'share.info': {}, 'share.new': {}, 'backup.save': {}, 'backup.load': {}, 'remind': {until: 0},
    'mark': {w: ''}, 'bars': {light: false},
    'upd': {}, 'upd.check': {}, 'upd.install': {}, 'upd.browser': {}
  };
  var $ = function (id) { return document.getElementById(id); };
  var log = function (text) { $('log').textContent = text + '\n' + $('log').textContent; };
  Object.keys(ops).forEach(function (op) {
    var o = document.createElement('option');
    o.value = o.textContent = op;
    $('op').appendChild(o);
  });
  $('op').onchange = function () { $('arg').value = JSON.stringify(ops[$('op').value]); };
  var app = window.VFFApp;
  if (!app) {
    $('state').textContent = 'Нет связи с приложением: откройте эту страницу в ElreTia';
    $('send').disabled = true;
    return;
  }
  var id = 0;
  app.onmessage = function (e) {
    var m;
    try { m = JSON.parse(e.data); } catch (err) { return; }
    if (m.ev === 'state') $('state').textContent = m.state + (m.name ? ' · ' + m.name : '') + (m.error ? ' — ' + m.error : '');
    log(e.data);
  };
  $('send').onclick = function () {
    var arg;
    try { arg = JSON.parse($('arg').value || '{}'); } catch (err) { log('Неверный JSON'); return; }
    app.postMessage(JSON.stringify({id: ++id, op: $('op').value, arg: arg}));
  };
  app.postMessage(JSON.stringify({id: ++id, op: 'state', arg: {}}));
})();
