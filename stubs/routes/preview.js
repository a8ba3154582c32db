// The creative preview service: answers {server}/ads?fromApp=1&adId=<id> with the preview of that ad id, an ad JSON
// of the display library's own format ({"ad": {...}}, see SASAdElementJSONParser) from data/preview-ads.json, whose
// URLs name the host the request came in on; an unknown id gets a 404. It serves the live updates with a socket.io
// server on the path /live-update/: a socket follows the ad id of its query and gets an "update" event when the
// preview of that id changes. A test or a run changes a preview with POST /_stub/preview?adId=<id> (body: the new
// preview JSON), and makes the live updates of an ad id go away for a while, as if the service had stopped, with
// POST /_stub/live-update/stop?adId=<id>&ms=<time>: the sockets following it lose their connection and new ones are
// refused until then; GET /_stub/live-update?adId=<id> tells how many sockets follow it and how many were refused.
'use strict';
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

module.exports = ({ server, route, send, sendJson, dataDir }) => {
  const previews = JSON.parse(fs.readFileSync(path.join(dataDir, 'preview-ads.json'), 'utf8'));
  // ad id -> time until which its live updates are refused, and how many connections were refused
  const stoppedUntil = {};
  const refused = {};

  const io = new Server(server, {
    path: '/live-update/',
    allowRequest: (req, callback) => {
      const adId = new URL(req.url, 'https://localhost').searchParams.get('adId');
      if (Date.now() < (stoppedUntil[adId] || 0)) {
        refused[adId] = (refused[adId] || 0) + 1;
        return callback('live updates stopped', false);
      }
      callback(null, true);
    }
  });
  io.on('connection', socket => socket.join(String(socket.handshake.query.adId)));

  route('GET', /^\/ads$/, (req, res) => {
    const preview = previews[req.query.adId];
    if (!preview) return send(res, 404, 'text/plain', 'no preview for this ad id');
    send(res, 200, 'application/json', JSON.stringify(preview).split('{host}').join(req.host));
  });

  route('POST', /^\/_stub\/preview$/, (req, res) => {
    previews[req.query.adId] = JSON.parse(req.body);
    io.to(req.query.adId).emit('update');
    sendJson(res, previews[req.query.adId]);
  });

  route('POST', /^\/_stub\/live-update\/stop$/, (req, res) => {
    const adId = req.query.adId;
    stoppedUntil[adId] = Date.now() + Number(req.query.ms || 60000);
    refused[adId] = 0;
    // the connection itself drops, as when a server stops (no socket.io disconnect, which a client would not retry,
    // nor a websocket closing handshake, which the client leaves unanswered)
    for (const socket of io.sockets.sockets.values()) {
      if (socket.handshake.query.adId !== adId) continue;
      const websocket = socket.conn.transport.socket;
      if (websocket && websocket.terminate) websocket.terminate(); else socket.conn.close();
    }
    sendJson(res, { stoppedUntil: stoppedUntil[adId] });
  });

  route('GET', /^\/_stub\/live-update$/, (req, res) => sendJson(res, {
    followers: io.sockets.adapter.rooms.get(req.query.adId)?.size || 0, refused: refused[req.query.adId] || 0
  }));
};
