// Stand-in for org.webrtc.AudioSource (libwebrtc): the local audio source; its audio comes from the
// factory's audio device module.
package org.webrtc;

public class AudioSource extends MediaSource {}
