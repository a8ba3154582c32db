// The ad server's VAST documents: the documents that wrappers point at, from stubs/data/vast (core.js answers the
// tracking pixels that they name).
module.exports = ({ route, sendFile }) => {
  route('GET', /^\/vast\/[\w-]+\.xml$/, (req, res) => sendFile(res, 'application/xml', req.path.slice(1)));
};
