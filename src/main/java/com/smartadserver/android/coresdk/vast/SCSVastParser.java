/*
 * Turns a VAST XML string into ad objects for the manager, with static, stateless methods.
 * parseAds checks the root and hands each direct Ad child to parseAd. parseAd fills an inline or
 * wrapper ad, and calls parseLinear and parseVerification for the nested nodes. The small helpers
 * at the end read only direct children. A missing element, a blank text or a bad number comes back
 * as an empty list, null or -1, so an absent node rarely stops the parse.
 */
package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the ads of a VAST 2, 3 or 4 document.
 */
final class SCSVastParser {

    /**
     * @param vastXml a VAST document
     * @return its inline and wrapper ads in document order, none for a blank document
     * @throws SCSVastParsingException if the document is not well-formed XML or its root is not a VAST element
     */
    @NonNull
    static List<SCSVastAd> parseAds(@NonNull String vastXml) throws SCSVastParsingException {
        // The list is created before the blank check, so an empty or whitespace-only response
        // gives an empty list rather than an exception.
        List<SCSVastAd> ads = new ArrayList<>();
        if (vastXml.trim().isEmpty()) {
            return ads;
        }
        Document document;
        try {
            // The factory keeps its default settings, so the tag names compared below are the raw
            // names as written.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vastXml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // All three checked exceptions become one SCSVastParsingException that keeps the
            // cause.
            throw new SCSVastParsingException("Malformed VAST document: " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        // The comparison is case-sensitive, so a root named "vast" is rejected.
        if (!"VAST".equals(root.getTagName())) {
            throw new SCSVastParsingException("Not a VAST document: root element is " + root.getTagName());
        }
        // Document order matters: the manager keeps it among ads with equal sequence, and takes
        // the first ad of a wrapped document.
        for (Element adElement : children(root, "Ad")) {
            SCSVastAd ad = parseAd(adElement);
            if (ad != null) {
                ads.add(ad);
            }
        }
        return ads;
    }

    @Nullable
    private static SCSVastAd parseAd(Element adElement) {
        Element inline = child(adElement, "InLine");
        Element body = inline != null ? inline : child(adElement, "Wrapper");
        // An Ad with neither InLine nor Wrapper is dropped without error.
        if (body == null) {
            return null;
        }
        // The runtime class records the kind of ad: resolution follows wrappers until it meets an
        // SCSVastAdInline. If an Ad holds both nodes, InLine wins.
        SCSVastAd ad = inline != null ? new SCSVastAdInline() : new SCSVastAd();
        ad.adId = attribute(adElement, "id");
        try {
            // A missing attribute passes null to parseInt, which throws NumberFormatException like
            // a non-numeric value, so both give -1. For example, "2" gives 2 and "x" gives -1. A
            // written negative such as "-3" stays -3, and the manager treats any value below 0 as
            // a passback.
            ad.sequence = Integer.parseInt(attribute(adElement, "sequence"));
        } catch (NumberFormatException e) {
            ad.sequence = -1;
        }
        ad.adSystem = text(child(body, "AdSystem"));
        ad.wrappedVastUrl = text(child(body, "VASTAdTagURI"));
        // texts skips blank elements, so a wrapper with only empty Impression tags counts as
        // having no impression URL.
        ad.impressionUrls.addAll(texts(children(body, "Impression")));
        ad.errorUrls.addAll(texts(children(body, "Error")));

        // Creative nodes without a Linear child are skipped, and an ad without Creatives gets
        // none.
        for (Element creative : children(child(body, "Creatives"), "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear != null) {
                ad.linearCreatives.add(parseLinear(creative, linear));
            }
        }

        Element viewableImpression = child(body, "ViewableImpression");
        // Each URL becomes an event named after its element. A missing ViewableImpression gives no
        // events, because children of null is empty.
        for (String name : new String[]{"Viewable", "NotViewable", "ViewUndetermined"}) {
            for (String url : texts(children(viewableImpression, name))) {
                ad.viewabilityEvents.add(new SCSVastViewabilityEvent(name, url));
            }
        }

        // VAST 4 places verifications in AdVerifications, VAST 3 in an extension: both are found
        NodeList verifications = body.getElementsByTagName("Verification");
        // getElementsByTagName searches every depth below the body, unlike children, so nested
        // Verification elements are found in document order.
        for (int i = 0; i < verifications.getLength(); i++) {
            ad.adVerifications.add(parseVerification((Element) verifications.item(i)));
        }

        for (Element extension : children(child(body, "Extensions"), "Extension")) {
            // The type must match exactly. If several extensions match, the last one replaces the
            // earlier ones.
            if (SCSVastAdExtension.EXTENSION_TYPE.equals(attribute(extension, "type"))) {
                Map<String, String> fields = new HashMap<>();
                // Each direct child element becomes a field keyed by its tag name. A repeated tag
                // keeps its last value, and a blank value is stored as "" rather than null.
                for (Element field : children(extension, null)) {
                    String value = text(field);
                    fields.put(field.getTagName(), value != null ? value : "");
                }
                ad.vastExtension = new SCSVastAdExtension(fields);
            }
        }
        return ad;
    }

    private static SCSVastLinearCreative parseLinear(Element creativeElement, Element linear) {
        SCSVastLinearCreative creative = new SCSVastLinearCreative();
        // The offset is kept as written and is not parsed here.
        creative.skipOffset = attribute(linear, "skipoffset");
        creative.duration = text(child(linear, "Duration"));
        creative.adParameters = text(child(linear, "AdParameters"));

        for (Element mediaFile : children(child(linear, "MediaFiles"), "MediaFile")) {
            // Absent or non-numeric attributes read as -1, and min and max fall back to bitrate.
            // For example, bitrate="800" alone gives 800/800, adding minBitrate="500" gives
            // 500/800, and no bitrate attribute at all gives -1/-1.
            float bitrate = number(mediaFile, "bitrate");
            float minBitrate = number(mediaFile, "minBitrate");
            float maxBitrate = number(mediaFile, "maxBitrate");
            creative.mediaFiles.add(new SCSVastMediaFile(text(mediaFile), attribute(mediaFile, "type"), attribute(mediaFile, "apiFramework"),
                    number(mediaFile, "width"), number(mediaFile, "height"),
                    minBitrate >= 0 ? minBitrate : bitrate, maxBitrate >= 0 ? maxBitrate : bitrate));
        }

        for (Element tracking : children(child(linear, "TrackingEvents"), "Tracking")) {
            String url = text(tracking);
            String event = attribute(tracking, "event");
            // A Tracking element without text or event is dropped. The offset is optional and is
            // null when absent.
            if (url != null && event != null) {
                creative.trackingEvents.add(new SCSVastTrackingEvent(event, attribute(tracking, "offset"), url));
            }
        }

        Element videoClicks = child(linear, "VideoClicks");
        // A missing VideoClicks leaves the click-through null and the trackers empty. Only the
        // first ClickThrough is read.
        creative.clickThroughUrl = text(child(videoClicks, "ClickThrough"));
        creative.clickTrackingUrls.addAll(texts(children(videoClicks, "ClickTracking")));

        // Universal ad ids are read from the Creative element, not from Linear.
        for (Element universalAdId : children(creativeElement, "UniversalAdId")) {
            // VAST 4.0 gives the id in an attribute, VAST 4.1 as text
            String idValue = attribute(universalAdId, "idValue");
            // When neither the attribute nor the text is there, the id is null. The registry may
            // also be null.
            creative.universalAdIds.add(new SCSVastUniversalAdId(attribute(universalAdId, "idRegistry"), idValue != null ? idValue : text(universalAdId)));
        }
        return creative;
    }

    private static SCSVastAdVerification parseVerification(Element verification) {
        List<SCSVastAdVerificationResource> resources = new ArrayList<>();
        // JavaScript resources come before executable ones whatever their order in the document.
        for (String url : texts(children(verification, "JavaScriptResource"))) {
            resources.add(new SCSVastAdVerificationResource(url, SCSVastAdVerificationResource.Type.JAVASCRIPT));
        }
        for (String url : texts(children(verification, "ExecutableResource"))) {
            resources.add(new SCSVastAdVerificationResource(url, SCSVastAdVerificationResource.Type.EXECUTABLE));
        }
        List<SCSVastAdVerificationEvent> events = new ArrayList<>();
        for (Element tracking : children(child(verification, "TrackingEvents"), "Tracking")) {
            String url = text(tracking);
            String event = attribute(tracking, "event");
            if (url != null && event != null) {
                events.add(new SCSVastAdVerificationEvent(event, url));
            }
        }
        // The vendor and the parameters are null when absent.
        return new SCSVastAdVerification(attribute(verification, "vendor"), text(child(verification, "VerificationParameters")), resources, events);
    }

    /**
     * @return the child elements of the parent with the name (any name if null), none for a null parent
     */
    private static List<Element> children(@Nullable Element parent, @Nullable String name) {
        List<Element> children = new ArrayList<>();
        if (parent != null) {
            // Walks sibling links, so only direct children are seen, and text and comment nodes
            // are skipped.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }

    @Nullable
    private static Element child(@Nullable Element parent, @NonNull String name) {
        List<Element> children = children(parent, name);
        // The first match in document order wins, and later duplicates are ignored.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the trimmed text of the element (CDATA included), or null for a null element or a blank text
     */
    @Nullable
    private static String text(@Nullable Element element) {
        // getTextContent joins all descendant text, CDATA included. For example, "  abc  " gives
        // "abc", and whitespace alone gives null.
        String text = element != null ? element.getTextContent().trim() : "";
        return text.isEmpty() ? null : text;
    }

    private static List<String> texts(List<Element> elements) {
        List<String> texts = new ArrayList<>();
        for (Element element : elements) {
            String text = text(element);
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    @Nullable
    private static String attribute(Element element, String name) {
        // getAttribute returns "" for an absent attribute, so hasAttribute tells absent (null)
        // apart from present but empty ("").
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static float number(Element element, String name) {
        try {
            // An absent attribute reads as "", which parseFloat rejects, giving -1. For example,
            // width="640" gives 640.0 and width="abc" gives -1. A written "-1" looks the same as
            // absent.
            return Float.parseFloat(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
