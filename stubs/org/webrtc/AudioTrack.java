// Stand-in for org.webrtc.AudioTrack (libwebrtc): the local audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {}
