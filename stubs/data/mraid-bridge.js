// Stand-in for the MRAID bridge script that the display library's ad view loads into its web view before the creative
// (SASConstants.MRAID_BRIDGE_URL): window.mraid, which passes the creative's calls to the library's javascript
// interfaces (SASMRAIDController as "mraidcontroller", SASMRAIDSensorController as "mraidsensor") and gives the
// creative's listeners the events that the library fires back (mraid.fire*).
(function () {
  var controller = window.mraidcontroller, sensor = window.mraidsensor, listeners = {}, parallax = {};
  var sensors = { shake: 'Shake', tiltChange: 'Tilt', headingChange: 'Heading' };
  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
  }
  function event(name) {
    return function () { fire(name, Array.prototype.slice.call(arguments)); };
  }
  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return controller.getState(); },
    getPlacementType: function () { return controller.getPlacementType(); },
    isViewable: function () { return controller.isViewable(); },
    addEventListener: function (name, listener) {
      (listeners[name] = listeners[name] || []).push(listener);
      if (sensors[name] && listeners[name].length === 1) sensor['start' + sensors[name] + 'Listener']();
    },
    removeEventListener: function (name, listener) {
      var list = listeners[name] || [];
      listeners[name] = listener ? list.filter(function (l) { return l !== listener; }) : [];
      if (sensors[name] && list.length && !listeners[name].length) sensor['stop' + sensors[name] + 'Listener']();
    },
    open: function (url) { controller.open(url); },
    expand: function (url) { controller.expand(url || null); },
    resize: function () { controller.resize(); },
    close: function () { controller.close(); },
    useCustomClose: function (use) { controller.setExpandProperties(JSON.stringify({ useCustomClose: use })); },
    getExpandProperties: function () { return JSON.parse(controller.getExpandProperties()); },
    setExpandProperties: function (properties) { controller.setExpandProperties(JSON.stringify(properties)); },
    getResizeProperties: function () { return JSON.parse(controller.getResizeProperties()); },
    setResizeProperties: function (properties) { controller.setResizeProperties(JSON.stringify(properties)); },
    getOrientationProperties: function () { return JSON.parse(controller.getOrientationProperties()); },
    setOrientationProperties: function (properties) { controller.setOrientationProperties(JSON.stringify(properties)); },
    playVideo: function (url) { controller.playVideo(url); },
    sendMessage: function (message) { controller.sendMessage(String(message)); },
    getParallaxMargins: function () { return parallax; },
    setParallaxMargins: function (top, bottom, offset) { parallax = { top: top, bottom: bottom, offset: offset }; },
    fireReadyEvent: event('ready'),
    fireStateChangeEvent: event('stateChange'),
    fireViewableChangeEvent: event('viewableChange'),
    fireErrorEvent: event('error'),
    fireMessageEvent: event('message'),
    fireShakeEvent: event('shake'),
    fireTiltChangeEvent: event('tiltChange'),
    fireHeadingChangeEvent: event('headingChange')
  };
  // the library may have left the loading state before this script ran
  if (controller.getState() !== 'loading') setTimeout(window.mraid.fireReadyEvent, 0);
})();
