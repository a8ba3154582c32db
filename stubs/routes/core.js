// The core library's servers: the SDKs' remote configurations, the log intake they name, the tracking pixels (those of
// every ad server here: any path with a "pixel" part) and the Open Measurement service script. A configuration is
// built from its request: the SDK version id and site id of the path, and URLs (ad calls, log intake) on the host the
// request came in on.
module.exports = ({ route, send, sendJson, sendFile }) => {
  // The network id that the stand-in gives every site.
  const NETWORK_ID = 1;

  route('GET', /^\/api\/config\/\d+\/\d+$/, (req, res) => {
    const [versionId, siteId] = req.path.split('/').slice(3).map(Number);
    const base = 'https://' + req.host;
    sendJson(res, {
      TTL: 3600,
      smart: {
        siteId,
        networkId: NETWORK_ID,
        latestSDKVersionId: versionId,
        adCallBaseURL: base,
        adCallAdditionalParameters: {
          get: { configsite: String(siteId) },
          post: { configversion: versionId }
        }
      },
      logger: {
        URL: base + '/log/intake?site=' + siteId,
        minLogLevel: 'info',
        sendingLogsInterval: 60,
        samplingRate: { debug: 1, info: 1, warning: 1, error: 1 }
      }
    });
  });

  route('POST', /^\/log\/intake$/, (req, res) => sendJson(res, {}));

  route('GET', /(^|\/)pixel(\/|$)/, (req, res) => send(res, 200, 'image/gif', ''));

  route('GET', /^\/sdk\/omsdk\/[\d.]+\/omsdk-v1\.min\.js$/, (req, res) =>
    sendFile(res, 'application/javascript', 'omsdk-v1.min.js'));
};
