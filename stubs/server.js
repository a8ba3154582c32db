// Stand-in server: answers, on this machine, for the outside servers that the app and its ad libraries call by host
// name (the showcase configuration, the libraries' remote configurations, the ad servers, pixels, the log intake, the
// creative preview service...). It is not any of those services: it answers from the files in stubs/data and from
// each request. stubs/start.sh runs it as its own process on port 443, with the host names mapped to this machine.
// Every request it receives is appended, one JSON line each, to target/stub/requests.log.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');

const outDir = process.env.STUB_OUT || path.join(__dirname, '..', 'target', 'stub');
const dataDir = path.join(__dirname, 'data');
const logFile = path.join(outDir, 'requests.log');

const routes = [];
// Adds a handler for the requests whose method (null: any) and path match.
function route(method, pattern, handler) {
  routes.push({ method, pattern, handler });
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Access-Control-Allow-Origin': '*' });
  res.end(body);
}
const sendJson = (res, value) => send(res, 200, 'application/json', JSON.stringify(value));
const sendFile = (res, type, name) => send(res, 200, type, fs.readFileSync(path.join(dataDir, name)));

// Failures asked for by a test or a run: path -> number of requests still to answer with a 500, and after how many ms.
const failures = {};
const failureDelays = {};
route('POST', /^\/_stub\/fail$/, (req, res) => {
  failures[req.query.path] = Number(req.query.count || 1);
  failureDelays[req.query.path] = Number(req.query.ms || 0);
  sendJson(res, failures);
});


function handle(req, res, body) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
  req.query = Object.fromEntries(url.searchParams);
  req.path = url.pathname;
  req.host = url.hostname;
  req.body = body;
  fs.appendFileSync(logFile, JSON.stringify({
    time: new Date().toISOString(), method: req.method, host: req.host, path: req.path, query: req.query, body
  }) + '\n');
  if (failures[req.path] > 0) {
    failures[req.path]--;
    return setTimeout(() => send(res, 500, 'text/plain', 'failure asked for'), failureDelays[req.path]);
  }
  const found = routes.find(r => (!r.method || r.method === req.method) && r.pattern.test(req.path));
  if (!found) return send(res, 404, 'text/plain', 'not found');
  try {
    found.handler(req, res);
  } catch (e) {
    send(res, 500, 'text/plain', String(e.stack));
  }
}

const server = https.createServer({
  key: fs.readFileSync(path.join(outDir, 'key.pem')),
  cert: fs.readFileSync(path.join(outDir, 'cert.pem'))
}, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')));
});
// Each file of routes/ adds the handlers of one kind of outside server.
for (const file of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  require(path.join(__dirname, 'routes', file))({ server, route, send, sendJson, sendFile, dataDir });
}
server.listen(443, process.env.STUB_IP || '127.0.0.1', () => console.log('stand-in server listening'));
