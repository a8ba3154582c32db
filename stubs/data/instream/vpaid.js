// Stand-in VPAID 2 creative served by the stand-in ad server: a 4 s linear ad (a timer, no media) that reports its
// VPAID events to its subscribers.
window.getVPAIDAd = function () {
  var DURATION = 4, subscribers = {}, remaining = DURATION, volume = 1, timer = null, quartiles = 0;
  function fire(event, value) { (subscribers[event] || []).forEach(function (callback) { callback(value); }); }
  function tick() {
    remaining = Math.max(remaining - 0.25, 0);
    var played = (DURATION - remaining) / DURATION;
    while (quartiles < 3 && played >= (quartiles + 1) / 4) {
      fire(['AdVideoFirstQuartile', 'AdVideoMidpoint', 'AdVideoThirdQuartile'][quartiles++]);
    }
    if (remaining === 0) { clearInterval(timer); fire('AdVideoComplete'); fire('AdStopped'); }
  }
  return {
    handshakeVersion: function () { return '2.0'; },
    initAd: function () { fire('AdLoaded'); fire('AdDurationChange'); },
    startAd: function () { fire('AdStarted'); fire('AdImpression'); fire('AdVideoStart'); timer = setInterval(tick, 250); },
    stopAd: function () { clearInterval(timer); fire('AdStopped'); },
    skipAd: function () { clearInterval(timer); fire('AdSkipped'); },
    pauseAd: function () { clearInterval(timer); fire('AdPaused'); },
    resumeAd: function () { timer = setInterval(tick, 250); fire('AdPlaying'); },
    resizeAd: function () {}, expandAd: function () {}, collapseAd: function () {},
    getAdLinear: function () { return true; },
    getAdDuration: function () { return DURATION; },
    getAdRemainingTime: function () { return remaining; },
    getAdVolume: function () { return volume; },
    setAdVolume: function (value) { volume = value; fire('AdVolumeChange'); },
    subscribe: function (callback, event) { (subscribers[event] = subscribers[event] || []).push(callback); },
    unsubscribe: function (callback, event) { subscribers[event] = (subscribers[event] || []).filter(function (c) { return c !== callback; }); }
  };
};
