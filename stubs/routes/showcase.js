// The showcase's configuration: its categories of placements.
module.exports = ({ route, sendFile }) => {
  route('GET', /^\/sdk\/showcase\/v2\.1\/showcaseunits\.json$/, (req, res) =>
    sendFile(res, 'application/json', 'showcaseunits.json'));
};
