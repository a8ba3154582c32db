// The ad server's VAST documents: the documents that wrappers point at, from stubs/data/vast, and the tracking
// pixels (impressions, errors, events) that those documents name.
module.exports = ({ route, send, sendFile }) => {
  route('GET', /^\/vast\/[\w-]+\.xml$/, (req, res) => sendFile(res, 'application/xml', req.path.slice(1)));
  route('GET', /^\/vast\/pixel$/, (req, res) => send(res, 200, 'image/gif', ''));
};
