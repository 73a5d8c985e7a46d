// Stand-in for org.webrtc.MediaStream (libwebrtc); the package only names it in observer signatures.
package org.webrtc;

/**
 * No track lists here, unlike libwebrtc's.
 */
public class MediaStream {}
