// The instream ad server: answers the ad calls of the instream library (POST <base URL>/ac?siteid=..&pgid=..|pgname=..
// &fmtid=..&ab=..&ps=.., body jsonMessage=<JSON>) with a VAST document built from the request: the placement (site,
// page, format) and the ad break type (ab) decide the ads, an unknown placement or a break type it does not fill gets
// an empty VAST. It also serves the media files that its VAST documents name (a video, or a VPAID creative), the VPAID
// wrapper page of the library, the content video of the showcase, and the pixels that the library builds (every request
// is logged by the server).
module.exports = ({ route, send, sendFile }) => {
  // site/page/format -> ad break types (1 preroll, 2 midroll, 3 postroll) filled, and the kind of media of their ads
  const PLACEMENTS = {
    '1/2001/201': { 1: 'video' },
    '1/2002/201': { 1: 'video', 2: 'video', 3: 'video' },
    '1/2003/201': { 1: 'vpaid' }
  };

  const xml = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

  // One inline ad of a 4 s video (or a VPAID creative), skippable after 1 s, with its pixels on the host called.
  function ad(host, q, ab, media) {
    const pixel = e => xml(`https://${host}/instream/pixel?e=${e}&ab=${ab}&pos=[ABPOS]`);
    const events = ['start', 'firstQuartile', 'midpoint', 'thirdQuartile', 'complete', 'skip', 'pause', 'resume', 'mute', 'unmute'];
    const mediaFile = media === 'vpaid'
      ? `<MediaFile delivery="progressive" type="application/javascript" apiFramework="VPAID" width="64" height="36">${xml(`https://${host}/instream/media/vpaid.js`)}</MediaFile>`
      : `<MediaFile delivery="progressive" type="video/mp4" width="64" height="36" bitrate="8">${xml(`https://${host}/instream/media/ad.mp4`)}</MediaFile>`;
    return `<Ad id="standin-${ab}-${media}" sequence="1"><InLine>
  <AdSystem>Stand-in</AdSystem><AdTitle>Instream ${ab}</AdTitle>
  <Impression>${pixel('impression')}</Impression>
  <Error>${xml(`https://${host}/instream/pixel?e=error&ab=${ab}&code=[ERRORCODE]`)}</Error>
  <Creatives><Creative><UniversalAdId idRegistry="stand-in">STANDIN-${ab}</UniversalAdId>
    <Linear skipoffset="00:00:01"><Duration>00:00:04</Duration>
      <TrackingEvents>${events.map(e => `<Tracking event="${e}">${pixel(e)}</Tracking>`).join('')}</TrackingEvents>
      <AdParameters>${xml(`ab=${ab}`)}</AdParameters>
      <VideoClicks><ClickThrough>${xml(`https://${host}/instream/landing?ab=${ab}`)}</ClickThrough><ClickTracking>${pixel('click')}</ClickTracking></VideoClicks>
      <MediaFiles>${mediaFile}</MediaFiles>
    </Linear></Creative></Creatives>
  <Extensions><Extension type="AdServer"><networkId>1</networkId><siteId>${xml(q.siteid)}</siteId><pageId>${xml(q.pgid || q.pgname)}</pageId><formatId>${xml(q.fmtid)}</formatId><insertionId>${2000 + Number(ab)}</insertionId><adBreakType>${ab}</adBreakType><instances>1</instances></Extension></Extensions>
</InLine></Ad>`;
  }

  route('POST', /^\/ac$/, (req, res) => {
    const q = req.query;
    const breaks = PLACEMENTS[`${q.siteid}/${q.pgid || q.pgname}/${q.fmtid}`] || {};
    const media = Number(q.ps) > 0 ? breaks[q.ab] : undefined;
    send(res, 200, 'application/xml', `<?xml version="1.0" encoding="UTF-8"?>\n<VAST version="4.1">${media ? ad(req.host, q, q.ab, media) : ''}</VAST>`);
  });

  // the pixels that the library builds itself: no ad (<base URL>/noad) and wrapper pixels (core.js answers the ads' own)
  route('GET', /^\/(noad|diffx\/track\/action)$/, (req, res) => send(res, 200, 'image/gif', ''));
  route('GET', /^\/instream\/landing$/, (req, res) => send(res, 200, 'text/html', '<html><body>Landing page</body></html>'));
  route('GET', /^\/instream\/media\/ad\.mp4$/, (req, res) => sendFile(res, 'video/mp4', 'instream/ad.mp4'));
  route('GET', /^\/instream\/media\/vpaid\.js$/, (req, res) => sendFile(res, 'application/javascript', 'instream/vpaid.js'));
  // the VPAID wrapper page that the library's VPAID player loads
  route('GET', /^\/sdk\/vpaid\/vpaid-wrapper\.1\.5\.html$/, (req, res) => sendFile(res, 'text/html', 'instream/vpaid-wrapper.html'));
  // the content video of the showcase (ShowcaseAppConstants.CONTENT_VIDEO_URL): a 10 s video
  route('GET', /^\/mobilesdk\/samples\/videos\/[\w.-]+\.mp4$/, (req, res) => sendFile(res, 'video/mp4', 'instream/content.mp4'));
};
