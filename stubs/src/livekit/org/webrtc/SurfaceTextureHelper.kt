// Stand-in for WebRTC's SurfaceTextureHelper (served only with Android-only native code); the
// module only hands it on.
package livekit.org.webrtc

class SurfaceTextureHelper private constructor()
