/*
 * Stand-in for the app's bundled FFmpeg build (libffmpeg.so, loaded by SwapHeap with
 * System.loadLibrary("ffmpeg")). It holds no code: it is linked against Debian's libavformat,
 * libavcodec, libswscale and libavutil, so loading it loads them, and they do the work.
 */
