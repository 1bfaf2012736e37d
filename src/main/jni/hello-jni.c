/*
 * hello-jni: the natives that belsalor.belsalor.Player declares.
 *
 * kv is the stream cipher that protects the segments of a track and the cache's key files: the
 * keystream comes from a 256-byte key and an 8-byte nonce and is XORed onto the data, so the same
 * call encrypts and decrypts. Byte k of the keystream can be computed on its own, so a segment fed
 * in pieces is decrypted from the offset already fed.
 *
 * The decoder takes decrypted Ogg Vorbis bytes into a bounded input buffer, hands them to libogg
 * page by page and returns 16-bit interleaved PCM from libvorbis. getOggPos is the absolute byte
 * offset of the stream up to which pages were read and their packets decoded.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <vorbis/codec.h>

#define INPUT_CAPACITY (1 << 20) /* holds several segments */
#define FEED_STEP 4096

static unsigned char input[INPUT_CAPACITY];
static int input_start, input_length;

static ogg_sync_state sync_state;
static ogg_stream_state stream_state;
static vorbis_info info;
static vorbis_comment comment;
static vorbis_dsp_state dsp_state;
static vorbis_block block;
static int sync_ready, stream_ready, decoder_ready;
static long page_position; /* absolute offset consumed by decoding */
static int header_length = 16384;

/* ---- cipher ---- */

static uint64_t cipher_seed(const unsigned char *key, int key_length, const unsigned char *nonce, int nonce_length) {
    uint64_t hash = 0xcbf29ce484222325ULL; /* FNV-1a */
    int i;
    for (i = 0; i < key_length; i++) { hash ^= key[i]; hash *= 0x100000001b3ULL; }
    for (i = 0; i < nonce_length; i++) { hash ^= nonce[i]; hash *= 0x100000001b3ULL; }
    return hash;
}

static uint64_t mix(uint64_t z) {
    z += 0x9E3779B97F4A7C15ULL;
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

/* XORs the keystream from byte position onto data. */
static void cipher(unsigned char *data, long length, uint64_t seed, long position) {
    uint64_t word = 0;
    long i;
    for (i = 0; i < length; i++) {
        long p = position + i;
        if (i == 0 || (p & 7) == 0) word = mix(seed + (uint64_t)(p >> 3) * 0xD1B54A32D192ED03ULL);
        data[i] ^= (unsigned char)(word >> (8 * (p & 7)));
    }
}

static uint64_t seed_of(JNIEnv *env, jbyteArray key, jbyteArray nonce) {
    jbyte *k = key ? (*env)->GetByteArrayElements(env, key, NULL) : NULL;
    jbyte *n = nonce ? (*env)->GetByteArrayElements(env, nonce, NULL) : NULL;
    uint64_t seed = cipher_seed((unsigned char *)k, k ? (*env)->GetArrayLength(env, key) : 0,
                                (unsigned char *)n, n ? (*env)->GetArrayLength(env, nonce) : 0);
    if (k) (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    if (n) (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
    return seed;
}

JNIEXPORT jbyteArray JNICALL Java_belsalor_belsalor_Player_kv(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jbyteArray nonce) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    cipher((unsigned char *)bytes, length, seed_of(env, key, nonce), 0);
    (*env)->SetByteArrayRegion(env, out, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

/* ---- input buffer ---- */

static int sync_pending(void) {
    return sync_ready ? (int)(sync_state.fill - sync_state.returned) : 0;
}

/* Decrypts data[offset..] (keystream from offset) into the input buffer, as much as fits. */
static void take_input(JNIEnv *env, jbyteArray data, int offset, jbyteArray key, jbyteArray nonce) {
    jsize length = (*env)->GetArrayLength(env, data);
    int count = length - offset;
    if (count <= 0) return;
    if (input_start + input_length + count > INPUT_CAPACITY) {
        memmove(input, input + input_start, input_length);
        input_start = 0;
    }
    if (input_length + count > INPUT_CAPACITY) count = INPUT_CAPACITY - input_length;
    (*env)->GetByteArrayRegion(env, data, offset, count, (jbyte *)(input + input_start + input_length));
    cipher(input + input_start + input_length, count, seed_of(env, key, nonce), offset);
    input_length += count;
}

/* Moves the next bytes of the input buffer into libogg; 0 when the input buffer is empty. */
static int feed_sync(void) {
    int count = input_length < FEED_STEP ? input_length : FEED_STEP;
    if (count == 0) return 0;
    memcpy(ogg_sync_buffer(&sync_state, count), input + input_start, count);
    ogg_sync_wrote(&sync_state, count);
    input_start += count;
    input_length -= count;
    return 1;
}

/* The next page, resyncing past bytes that start none; 0 when more input is needed. */
static int next_page(ogg_page *page) {
    for (;;) {
        long result = ogg_sync_pageseek(&sync_state, page);
        if (result > 0) { page_position += result; return 1; }
        if (result < 0) { page_position -= result; continue; }
        if (!feed_sync()) return 0;
    }
}

static void release_decoder(void) {
    if (decoder_ready) { vorbis_block_clear(&block); vorbis_dsp_clear(&dsp_state); }
    if (stream_ready) ogg_stream_clear(&stream_state);
    if (sync_ready) { vorbis_comment_clear(&comment); vorbis_info_clear(&info); ogg_sync_clear(&sync_state); }
    decoder_ready = stream_ready = sync_ready = 0;
}

JNIEXPORT jintArray JNICALL Java_belsalor_belsalor_Player_initTrack(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jbyteArray nonce,
                                                                    jint headerLength, jint trackLength, jint timeoutMs) {
    jint result[4] = {-1, 0, 0, 0};
    jintArray out = (*env)->NewIntArray(env, 4);
    ogg_page page;
    ogg_packet packet;
    int headers = 0;

    release_decoder();
    ogg_sync_init(&sync_state);
    vorbis_info_init(&info);
    vorbis_comment_init(&comment);
    sync_ready = 1;
    input_start = input_length = 0;
    page_position = 0;
    header_length = headerLength;
    take_input(env, data, 0, key, nonce);

    while (headers < 3 && next_page(&page)) {
        if (!stream_ready) {
            ogg_stream_init(&stream_state, ogg_page_serialno(&page));
            stream_ready = 1;
        }
        ogg_stream_pagein(&stream_state, &page);
        while (headers < 3 && ogg_stream_packetout(&stream_state, &packet) == 1) {
            if (vorbis_synthesis_headerin(&info, &comment, &packet) != 0) headers = 4;
            else headers++;
        }
    }
    if (headers == 3 && vorbis_synthesis_init(&dsp_state, &info) == 0) {
        long bitrate = info.bitrate_nominal > 0 ? info.bitrate_nominal
            : (info.bitrate_upper > 0 && info.bitrate_lower > 0 ? (info.bitrate_upper + info.bitrate_lower) / 2 : 128000);
        long duration = (long)((int64_t)trackLength * 8000 / bitrate);
        vorbis_block_init(&dsp_state, &block);
        decoder_ready = 1;
        result[0] = 0;
        result[1] = info.channels;
        result[2] = (jint)info.rate;
        result[3] = (jint)(duration > 0 ? duration : 1);
    }
    (*env)->SetIntArrayRegion(env, out, 0, 4, result);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_belsalor_belsalor_Player_getPCMData(JNIEnv *env, jclass cls, jint mode, jint timeoutMs, jbyteArray fragment,
                                                                      jint offset, jbyteArray key, jbyteArray nonce) {
    short *pcm = NULL;
    long samples = 0, capacity = 0;
    int result;
    float **channels;
    ogg_page page;
    ogg_packet packet;
    jbyteArray out = NULL;

    if (fragment != NULL) take_input(env, fragment, offset, key, nonce);
    if (!decoder_ready) return NULL;
    for (;;) {
        int frames = vorbis_synthesis_pcmout(&dsp_state, &channels);
        if (frames > 0) {
            int c, f;
            if (samples + (long)frames * info.channels > capacity) {
                capacity = (samples + (long)frames * info.channels) * 2;
                pcm = realloc(pcm, capacity * sizeof(short));
            }
            for (f = 0; f < frames; f++) {
                for (c = 0; c < info.channels; c++) {
                    float value = channels[c][f] * 32767.0f;
                    pcm[samples++] = (short)(value > 32767.0f ? 32767 : value < -32768.0f ? -32768 : value);
                }
            }
            vorbis_synthesis_read(&dsp_state, frames);
            continue;
        }
        result = ogg_stream_packetout(&stream_state, &packet);
        if (result != 0) { /* -1 marks a gap, which a seek leaves */
            if (result == 1 && vorbis_synthesis(&block, &packet) == 0) vorbis_synthesis_blockin(&dsp_state, &block);
            continue;
        }
        if (samples > 0 || !next_page(&page)) break;
        ogg_stream_pagein(&stream_state, &page);
    }
    if (samples > 0) {
        out = (*env)->NewByteArray(env, samples * 2);
        (*env)->SetByteArrayRegion(env, out, 0, samples * 2, (jbyte *)pcm);
    }
    free(pcm);
    return out;
}

JNIEXPORT jint JNICALL Java_belsalor_belsalor_Player_getOggPos(JNIEnv *env, jclass cls) {
    return (jint)page_position;
}

/* Decoding goes on at absolute offset position + the header length, from the next page found. */
JNIEXPORT void JNICALL Java_belsalor_belsalor_Player_setOggPos(JNIEnv *env, jclass cls, jint position) {
    page_position = (long)position + header_length;
}

JNIEXPORT void JNICALL Java_belsalor_belsalor_Player_initOggPos(JNIEnv *env, jclass cls) {
    page_position = 0;
}

JNIEXPORT void JNICALL Java_belsalor_belsalor_Player_clearBuffer(JNIEnv *env, jclass cls) {
    input_start = input_length = 0;
    if (sync_ready) ogg_sync_reset(&sync_state);
    if (stream_ready) ogg_stream_reset(&stream_state);
    if (decoder_ready) vorbis_synthesis_restart(&dsp_state);
}

JNIEXPORT jint JNICALL Java_belsalor_belsalor_Player_getOggBufferFreeLength(JNIEnv *env, jclass cls) {
    return INPUT_CAPACITY - input_length - sync_pending();
}

JNIEXPORT jint JNICALL Java_belsalor_belsalor_Player_getOggBufferUsedLength(JNIEnv *env, jclass cls) {
    return input_length + sync_pending();
}
