// The display ad server: answers the ad call of the display library (a POST of a JSON body to <base URL>/display/adcall,
// see SASAdCallHelper) from data/display-ads.json, keyed by page id. A placement that it doesn't serve (unknown page,
// other site or format id) gets no ad: an empty HTTP 204. A header bidding call gets the ad's price in the currency it
// asks for; a third party bidder whose price beats the ad's wins, and the call then gets no ad; a keyword bidder whose
// keyword is one of the placement's bidderKeywords (deals programmed for it) wins, and the answer names it as the
// bidder to render. Mediation ads name their adapters' classes, as the data lists them. It also serves the media the
// ads name, and answers their click destination and privacy (ad choices) page (core.js answers their pixels). The ads'
// URLs name the host the call came in on. It takes the mediation tracking that the library posts.
// On the library's script host it serves the MRAID bridge script (a stand-in: data/mraid-bridge.js).
'use strict';
const fs = require('fs');
const path = require('path');

module.exports = ({ route, send, sendJson, sendFile, dataDir }) => {
  const ads = JSON.parse(fs.readFileSync(path.join(dataDir, 'display-ads.json'), 'utf8'));
  const types = { '.png': 'image/png', '.mp4': 'video/mp4' };

  route('POST', /^\/display\/adcall$/, (req, res) => {
    const call = JSON.parse(req.body || '{}');
    const placement = ads[String(call.pageId !== undefined ? call.pageId : call.pageName)];
    if (!placement || placement.siteId !== call.siteId || placement.formatId !== call.formatId) {
      return send(res, 204, 'application/json', '');
    }
    const bidder = call.bidder;
    if (bidder && bidder.competition === 'Price' && placement.cpm !== undefined && bidder.price > placement.cpm) {
      return send(res, 204, 'application/json', '');
    }
    if (bidder && bidder.competition === 'Keyword' && (placement.bidderKeywords || []).includes(bidder.keyword)) {
      return sendJson(res, { ad: { formatType: placement.ad.formatType, bidderName: bidder.name, timeToLive: placement.ad.timeToLive } });
    }
    const ad = JSON.parse(JSON.stringify(placement.ad).split('{host}').join(req.host));
    if (call.headerBidding && placement.cpm !== undefined) {
      ad.price = { cpm: placement.cpm, currency: call.headerBidding.currency || 'EUR' };
    }
    sendJson(res, { ad });
  });

  route('POST', /^\/api\/mediationLog$/, (req, res) => sendJson(res, {}));

  route('GET', /^\/display\/media\/[\w.-]+$/, (req, res) => {
    const name = path.basename(req.path);
    sendFile(res, types[path.extname(name)] || 'application/octet-stream', name);
  });

  route('GET', /^\/sdk\/mraid\/android-sdk-mraid-bridge-[\d.]+\.min\.js$/, (req, res) =>
    sendFile(res, 'application/javascript', 'mraid-bridge.js'));

  route('GET', /^\/display\/landing$/, (req, res) =>
    send(res, 200, 'text/html', '<html><body>Advertiser page of insertion ' + req.query.insertionId + '</body></html>'));

  route('GET', /^\/display\/privacy$/, (req, res) =>
    send(res, 200, 'text/html', '<html><body>Why this ad (insertion ' + req.query.insertionId + ')</body></html>'));
};
