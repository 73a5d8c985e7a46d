// Stand-in for org.webrtc.RtpReceiver (libwebrtc); the package only names it in observer signatures.
package org.webrtc;

/**
 * No track or id here, unlike libwebrtc's.
 */
public class RtpReceiver {}
