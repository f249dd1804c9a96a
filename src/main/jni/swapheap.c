/*
 * libswapheap: the frame buffer behind com.branetor.SwapHeap.
 *
 * A ring keeps the last frames: NV21 preview frames in fast mode, JPEG pictures in slow mode,
 * each with the portrait flag it was taken with. Index 0 is the oldest frame. A reserved copy
 * of the ring is what the save tasks read while capture goes on. Pictures are decoded, scaled
 * and encoded through FFmpeg (libavcodec, libavformat, libswscale).
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

typedef struct {
	unsigned char **data;
	int *size;
	char *portrait;
	int cap, count, first;
	int w, h, jpeg;
} Ring;

static Ring live, reserved;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define F(name) Java_com_branetor_SwapHeap_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *unused)
{
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

static void ring_free(Ring *r)
{
	for (int i = 0; i < r->cap; i++)
		free(r->data[i]);
	free(r->data);
	free(r->size);
	free(r->portrait);
	memset(r, 0, sizeof(*r));
}

static void ring_alloc(Ring *r, int cap)
{
	r->cap = cap;
	r->data = calloc(cap, sizeof(*r->data));
	r->size = calloc(cap, sizeof(*r->size));
	r->portrait = calloc(cap, 1);
}

/* Slot of frame i (0 the oldest), or -1 when there is no such frame. */
static int slot(const Ring *r, int i)
{
	return (i < 0 || i >= r->count) ? -1 : (r->first + i) % r->cap;
}

/* Decodes a JPEG picture; NULL when it is not one. */
static AVFrame *decode_jpeg(const unsigned char *buf, int len)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_MJPEG);
	AVCodecContext *ctx = avcodec_alloc_context3(codec);
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	uint8_t *copy = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
	memcpy(copy, buf, len);
	av_packet_from_data(pkt, copy, len);
	if (avcodec_open2(ctx, codec, NULL) < 0 || avcodec_send_packet(ctx, pkt) < 0
			|| avcodec_receive_frame(ctx, frame) < 0)
		av_frame_free(&frame);
	av_packet_free(&pkt);
	avcodec_free_context(&ctx);
	return frame;
}

/* Scales a picture to dw x dh in another pixel format; dst holds the planes. */
static int convert(uint8_t *const src[], const int srcStride[], int fmt, int sw, int sh,
		uint8_t *dst[], int dstStride[], int dfmt, int dw, int dh)
{
	struct SwsContext *sws = sws_getContext(sw, sh, fmt, dw, dh, dfmt, SWS_BILINEAR, NULL, NULL, NULL);
	if (!sws)
		return -1;
	sws_scale(sws, (const uint8_t *const *)src, srcStride, 0, sh, dst, dstStride);
	sws_freeContext(sws);
	return 0;
}

/* Slot k of r as RGB24 pixels of dw x dh, before any turn; NULL when it can't be read. */
static uint8_t *frame_rgb(const Ring *r, int k, int dw, int dh)
{
	uint8_t *rgb = malloc((size_t)dw * dh * 3);
	uint8_t *dst[4] = { rgb };
	int dstStride[4] = { dw * 3 };
	int ok;
	if (r->jpeg)
	{
		AVFrame *f = decode_jpeg(r->data[k], r->size[k]);
		ok = f && convert(f->data, f->linesize, f->format, f->width, f->height,
				dst, dstStride, AV_PIX_FMT_RGB24, dw, dh) == 0;
		av_frame_free(&f);
	}
	else
	{
		uint8_t *src[4] = { r->data[k], r->data[k] + r->w * r->h };
		int srcStride[4] = { r->w, r->w };
		ok = convert(src, srcStride, AV_PIX_FMT_NV21, r->w, r->h,
				dst, dstStride, AV_PIX_FMT_RGB24, dw, dh) == 0;
	}
	if (!ok)
	{
		free(rgb);
		return NULL;
	}
	return rgb;
}

/* RGB24 of w x h into ARGB ints, turned a quarter clockwise when turn is set (h x w then). */
static jintArray to_argb(JNIEnv *env, const uint8_t *rgb, int w, int h, int turn)
{
	jintArray out = (*env)->NewIntArray(env, w * h);
	jint *px = (*env)->GetIntArrayElements(env, out, NULL);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
		{
			const uint8_t *p = rgb + ((size_t)y * w + x) * 3;
			int o = turn ? x * h + (h - 1 - y) : y * w + x;
			px[o] = (jint)(0xFF000000u | p[0] << 16 | p[1] << 8 | p[2]);
		}
	(*env)->ReleaseIntArrayElements(env, out, px, 0);
	return out;
}

static jbyteArray bytes(JNIEnv *env, const void *data, int len)
{
	jbyteArray out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, data);
	return out;
}

/* Frame i as stored: the JPEG bytes, or the NV21 bytes turned upright for a portrait frame. */
static jbyteArray frame_bytes(JNIEnv *env, const Ring *r, int i)
{
	int k = slot(r, i);
	if (k < 0)
		return (*env)->NewByteArray(env, 0);
	if (r->jpeg || !r->portrait[k])
		return bytes(env, r->data[k], r->size[k]);
	int w = r->w, h = r->h, cw = w / 2, ch = h / 2;
	const unsigned char *src = r->data[k];
	unsigned char *dst = malloc(r->size[k]);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			dst[x * h + (h - 1 - y)] = src[y * w + x];
	for (int y = 0; y < ch; y++)
		for (int x = 0; x < cw; x++)
		{
			int o = w * h + (x * ch + (ch - 1 - y)) * 2;
			dst[o] = src[w * h + y * w + x * 2];
			dst[o + 1] = src[w * h + y * w + x * 2 + 1];
		}
	jbyteArray out = bytes(env, dst, r->size[k]);
	free(dst);
	return out;
}

/* offset is not used: frames are stored whole. order is how many frames the ring keeps, and
 * type 1 means JPEG pictures, 0 NV21 preview frames. */
JNIEXPORT jint JNICALL F(AllocateBuffer)(JNIEnv *env, jclass cls, jint width, jint height,
		jint offset, jint order, jint type)
{
	pthread_mutex_lock(&lock);
	ring_free(&live);
	ring_alloc(&live, order > 0 ? order : 1);
	live.w = width;
	live.h = height;
	live.jpeg = type == 1;
	pthread_mutex_unlock(&lock);
	return live.cap;
}

/* How many frames of the current size fit in the memory that is free now. */
JNIEXPORT jint JNICALL F(AvailableMemory)(JNIEnv *env, jclass cls)
{
	long long frame = (long long)live.w * live.h * 3 / 2;
	if (frame <= 0)
		return 0;
	long long n = (long long)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE) / frame;
	return n > INT_MAX ? INT_MAX : (jint)n;
}

/* Copies a frame in, dropping the oldest one when the ring is full; id is the portrait flag. */
JNIEXPORT jint JNICALL F(InsertToBuffer)(JNIEnv *env, jclass cls, jbyteArray array, jint id)
{
	int len = (*env)->GetArrayLength(env, array);
	pthread_mutex_lock(&lock);
	if (live.cap == 0)
	{
		pthread_mutex_unlock(&lock);
		return 0;
	}
	int k;
	if (live.count < live.cap)
		k = (live.first + live.count++) % live.cap;
	else
	{
		k = live.first;
		live.first = (live.first + 1) % live.cap;
	}
	live.data[k] = realloc(live.data[k], len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)live.data[k]);
	live.size[k] = len;
	live.portrait[k] = id != 0;
	int count = live.count;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jint JNICALL F(GetImageCount)(JNIEnv *env, jclass cls)
{
	return live.count;
}

static jint portrait_of(const Ring *r, int i)
{
	pthread_mutex_lock(&lock);
	int k = slot(r, i);
	jint p = k < 0 ? 0 : r->portrait[k];
	pthread_mutex_unlock(&lock);
	return p;
}

JNIEXPORT jint JNICALL F(isPortrait)(JNIEnv *env, jclass cls, jint index)
{
	return portrait_of(&live, index);
}

JNIEXPORT jboolean JNICALL F(FreeBuffer)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	ring_free(&live);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* ARGB pixels of frame i at w x h. A GIF frame is turned by the GIF's portrait flag, any other
 * by the frame's own. */
static jintArray pixels(JNIEnv *env, int index, int w, int h, jboolean gif, jboolean portrait)
{
	jintArray out = NULL;
	pthread_mutex_lock(&lock);
	int k = slot(&live, index);
	uint8_t *rgb = k < 0 ? NULL : frame_rgb(&live, k, w, h);
	if (rgb)
		out = to_argb(env, rgb, w, h, gif ? portrait : live.portrait[k]);
	pthread_mutex_unlock(&lock);
	free(rgb);
	return out ? out : (*env)->NewIntArray(env, 0);
}

/* Fast mode: the frame at its own size. */
JNIEXPORT jintArray JNICALL F(GetFromBufferJPG)(JNIEnv *env, jclass cls, jint index,
		jboolean gif, jboolean portrait)
{
	return pixels(env, index, live.w, live.h, gif, portrait);
}

/* Slow mode: the picture scaled to the preview size. */
JNIEXPORT jintArray JNICALL F(GetFromBufferToShowInSlow)(JNIEnv *env, jclass cls, jint index,
		jint previewH, jint previewW, jboolean gif, jboolean portrait)
{
	return pixels(env, index, previewW, previewH, gif, portrait);
}

/* Frame i for saving: fast mode the NV21 bytes (upright), slow mode the JPEG as shot. */
JNIEXPORT jbyteArray JNICALL F(GetFromBuffer)(JNIEnv *env, jclass cls, jint x, jint y,
		jint quality, jint id)
{
	pthread_mutex_lock(&lock);
	jbyteArray out = frame_bytes(env, &live, x);
	pthread_mutex_unlock(&lock);
	return out;
}

/* Copies the frames into the reserved buffer that a save reads; 0 while one is still saving. */
JNIEXPORT jint JNICALL F(MakeCopy)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int ok = reserved.cap == 0 && live.count > 0;
	if (ok)
	{
		ring_alloc(&reserved, live.count);
		reserved.w = live.w;
		reserved.h = live.h;
		reserved.jpeg = live.jpeg;
		for (int i = 0; i < live.count; i++)
		{
			int k = slot(&live, i);
			reserved.data[i] = malloc(live.size[k] > 0 ? live.size[k] : 1);
			memcpy(reserved.data[i], live.data[k], live.size[k]);
			reserved.size[i] = live.size[k];
			reserved.portrait[i] = live.portrait[k];
		}
		reserved.count = live.count;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jint JNICALL F(IsSaving)(JNIEnv *env, jclass cls)
{
	return reserved.cap > 0;
}

JNIEXPORT jint JNICALL F(GetReservedImageCount)(JNIEnv *env, jclass cls)
{
	return reserved.count;
}

JNIEXPORT jint JNICALL F(isReservedPortrait)(JNIEnv *env, jclass cls, jint index)
{
	return portrait_of(&reserved, index);
}

JNIEXPORT jbyteArray JNICALL F(GetFromBufferReservedJPG)(JNIEnv *env, jclass cls, jint index,
		jint decodeFactor, jint x, jint y)
{
	pthread_mutex_lock(&lock);
	jbyteArray out = frame_bytes(env, &reserved, index);
	pthread_mutex_unlock(&lock);
	return out;
}

JNIEXPORT jboolean JNICALL F(FreeBufferReserved)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	ring_free(&reserved);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Writes the reserved frames, scaled to vcWidth x vcHeight, into an MPEG-4 video at 10 frames a
 * second. Returns the number of frames written, or -1 when the file can't be made. */
JNIEXPORT jint JNICALL F(StartRecording)(JNIEnv *env, jclass cls, jstring OutFileName,
		jboolean slowMode, jint vcWidth, jint vcHeight)
{
	const char *name = (*env)->GetStringUTFChars(env, OutFileName, NULL);
	AVFormatContext *oc = NULL;
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
	AVCodecContext *ctx = avcodec_alloc_context3(codec);
	AVFrame *frame = av_frame_alloc();
	AVPacket *pkt = av_packet_alloc();
	int written = -1;

	avformat_alloc_output_context2(&oc, NULL, "mp4", name);
	AVStream *st = avformat_new_stream(oc, NULL);
	ctx->width = vcWidth & ~1;
	ctx->height = vcHeight & ~1;
	ctx->time_base = (AVRational){ 1, 10 };
	ctx->framerate = (AVRational){ 10, 1 };
	ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	ctx->bit_rate = 2000000;
	if (oc->oformat->flags & AVFMT_GLOBALHEADER)
		ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	frame->format = ctx->pix_fmt;
	frame->width = ctx->width;
	frame->height = ctx->height;
	if (avcodec_open2(ctx, codec, NULL) < 0 || av_frame_get_buffer(frame, 0) < 0
			|| avcodec_parameters_from_context(st->codecpar, ctx) < 0
			|| avio_open(&oc->pb, name, AVIO_FLAG_WRITE) < 0)
		goto done;
	st->time_base = ctx->time_base;
	if (avformat_write_header(oc, NULL) < 0)
		goto close;

	pthread_mutex_lock(&lock);
	written = 0;
	for (int i = 0; i <= reserved.count; i++)
	{
		AVFrame *in = NULL;
		if (i < reserved.count)
		{
			uint8_t *rgb = frame_rgb(&reserved, i, ctx->width, ctx->height);
			if (!rgb)
				continue;
			uint8_t *src[4] = { rgb };
			int srcStride[4] = { ctx->width * 3 };
			av_frame_make_writable(frame);
			convert(src, srcStride, AV_PIX_FMT_RGB24, ctx->width, ctx->height,
					frame->data, frame->linesize, AV_PIX_FMT_YUV420P, ctx->width, ctx->height);
			free(rgb);
			frame->pts = written++;
			in = frame;
		}
		avcodec_send_frame(ctx, in);
		while (avcodec_receive_packet(ctx, pkt) == 0)
		{
			av_packet_rescale_ts(pkt, ctx->time_base, st->time_base);
			pkt->stream_index = st->index;
			av_interleaved_write_frame(oc, pkt);
		}
	}
	pthread_mutex_unlock(&lock);
	av_write_trailer(oc);
close:
	avio_closep(&oc->pb);
done:
	av_packet_free(&pkt);
	av_frame_free(&frame);
	avcodec_free_context(&ctx);
	avformat_free_context(oc);
	(*env)->ReleaseStringUTFChars(env, OutFileName, name);
	return written;
}
