// The vendor's site, which the showcase's Contact screen shows.
module.exports = ({ route, send }) => {
  route('GET', /^\/$/, (req, res) =>
    send(res, 200, 'text/html', '<html><body><h1>Contact</h1><p>Write to us about the showcase app.</p></body></html>'));
};
