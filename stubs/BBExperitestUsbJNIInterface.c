/*
 * STAND-IN, not the real library: a plain replacement for the BlackBerry USB JNI library
 * BBExperitestUsbJNIInterface and for the device behind it, so that the desktop side can run
 * without a BlackBerry. Each PIN in BBUSB_STUB_PINS (hex, comma-separated, default 2100000A)
 * is one simulated device with the password BBUSB_STUB_PASSWORD (default empty). A device reads
 * the CommProtocol frames it is sent, logs each command as "<content type> <command>" to the
 * file BBUSB_STUB_LOG (stderr when unset), and answers sendScreenshot, uidump and locator
 * about one small fixed screen.
 */
#include <jni.h>
#include <zlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 16
#define MAX_CHANNELS 64
#define SCREEN_W 360
#define SCREEN_H 480

static const char PACKET_DELIMITER[] = "###+###";
static const char DATA_DELIMITER[] = "$$$";

typedef struct { const char *id, *text; int x, y, width, height; } Element;

static const Element SCREEN[] = {
    { "title", "Home", 0, 0, 360, 60 },
    { "ok", "OK", 40, 400, 120, 50 },
    { "cancel", "Cancel", 200, 400, 120, 50 },
};
#define SCREEN_COUNT ((int)(sizeof(SCREEN) / sizeof(SCREEN[0])))

typedef struct { unsigned char *data; size_t len, cap; } Buffer;

typedef struct { int open; Buffer in, out; } Channel;

static jlong devices[MAX_DEVICES];
static int deviceCount = -1;
static Channel channels[MAX_CHANNELS];

static void append(Buffer *b, const void *data, size_t len) {
    if (b->len + len > b->cap) {
        b->cap = (b->len + len) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, data, len);
    b->len += len;
}

static void appendInt(Buffer *b, unsigned long value) {
    unsigned char bytes[4] = { value >> 24, value >> 16, value >> 8, value };
    append(b, bytes, 4);
}

static void consume(Buffer *b, size_t len) {
    memmove(b->data, b->data + len, b->len - len);
    b->len -= len;
}

static void loadDevices(void) {
    const char *env = getenv("BBUSB_STUB_PINS");
    char *list = strdup(env ? env : "2100000A");
    deviceCount = 0;
    for (char *pin = strtok(list, ","); pin && deviceCount < MAX_DEVICES; pin = strtok(NULL, ",")) {
        devices[deviceCount++] = strtoll(pin, NULL, 16);
    }
    free(list);
}

static Channel *channel(jlong id) {
    return id > 0 && id <= MAX_CHANNELS && channels[id - 1].open ? &channels[id - 1] : NULL;
}

static void logCommand(const char *contentType, const char *command) {
    const char *path = getenv("BBUSB_STUB_LOG");
    FILE *f = path ? fopen(path, "a") : stderr;
    if (!f) return;
    fprintf(f, "%s %s\n", contentType, command);
    if (f != stderr) fclose(f);
}

/* Queues one answer frame, in CommProtocol's framing. */
static void answer(Channel *c, const char *contentType, const void *payload, size_t len) {
    append(&c->out, PACKET_DELIMITER, strlen(PACKET_DELIMITER));
    append(&c->out, contentType, strlen(contentType));
    append(&c->out, DATA_DELIMITER, strlen(DATA_DELIMITER));
    appendInt(&c->out, len);
    append(&c->out, payload, len);
}

static void pngChunk(Buffer *png, const char *type, const unsigned char *data, size_t len) {
    appendInt(png, len);
    append(png, type, 4);
    append(png, data, len);
    appendInt(png, crc32(crc32(0, (const Bytef *)type, 4), data, len));
}

/* The screen as an RGB PNG: white, each element's bounds outlined in black. */
static void answerScreenshot(Channel *c) {
    size_t row = 1 + SCREEN_W * 3, rawLen = row * SCREEN_H;
    unsigned char *raw = malloc(rawLen);
    memset(raw, 0xff, rawLen);
    for (int y = 0; y < SCREEN_H; y++) raw[y * row] = 0;
    for (int i = 0; i < SCREEN_COUNT; i++) {
        const Element *e = &SCREEN[i];
        for (int y = e->y; y < e->y + e->height && y < SCREEN_H; y++) {
            for (int x = e->x; x < e->x + e->width && x < SCREEN_W; x++) {
                if (y == e->y || y == e->y + e->height - 1 || x == e->x || x == e->x + e->width - 1) {
                    memset(raw + y * row + 1 + x * 3, 0, 3);
                }
            }
        }
    }
    uLongf zLen = compressBound(rawLen);
    unsigned char *z = malloc(zLen);
    compress(z, &zLen, raw, rawLen);
    unsigned char header[13] = { 0, 0, SCREEN_W >> 8, SCREEN_W & 0xff, 0, 0, SCREEN_H >> 8, SCREEN_H & 0xff, 8, 2, 0, 0, 0 };
    Buffer png = { 0 };
    append(&png, "\x89PNG\r\n\x1a\n", 8);
    pngChunk(&png, "IHDR", header, sizeof(header));
    pngChunk(&png, "IDAT", z, zLen);
    pngChunk(&png, "IEND", (const unsigned char *)"", 0);
    answer(c, "image/png", png.data, png.len);
    free(png.data);
    free(z);
    free(raw);
}

static int matches(const Element *e, char *criteria) {
    char *save = NULL;
    for (char *pair = strtok_r(criteria, "&", &save); pair; pair = strtok_r(NULL, "&", &save)) {
        char *value = strchr(pair, '=');
        if (!value) return 0;
        *value++ = 0;
        const char *field = !strcmp(pair, "id") ? e->id : !strcmp(pair, "text") ? e->text : NULL;
        if (!field || strcmp(field, value)) return 0;
    }
    return 1;
}

/* The screen's elements as JSON; with criteria ("name=value&..."), only those matching every pair. */
static void answerElements(Channel *c, const char *criteria) {
    char json[4096] = "{\"elements\":[";
    int first = 1;
    for (int i = 0; i < SCREEN_COUNT; i++) {
        const Element *e = &SCREEN[i];
        char copy[1024];
        snprintf(copy, sizeof(copy), "%s", criteria);
        if (!matches(e, copy)) continue;
        snprintf(json + strlen(json), sizeof(json) - strlen(json),
                 "%s{\"id\":\"%s\",\"text\":\"%s\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d}",
                 first ? "" : ",", e->id, e->text, e->x, e->y, e->width, e->height);
        first = 0;
    }
    strcat(json, "]}");
    answer(c, "application/json", json, strlen(json));
}

static void handle(Channel *c, const char *contentType, const char *command) {
    logCommand(contentType, command);
    if (!strcmp(command, "sendScreenshot")) {
        answerScreenshot(c);
    } else if (!strcmp(command, "uidump")) {
        answerElements(c, "");
    } else if (!strncmp(command, "locator", 7)) {
        answerElements(c, command[7] == '?' ? command + 8 : command + 7);
    }
}

static unsigned char *find(Buffer *b, size_t from, const char *text) {
    size_t n = strlen(text);
    for (size_t i = from; i + n <= b->len; i++) {
        if (!memcmp(b->data + i, text, n)) return b->data + i;
    }
    return NULL;
}

/* Handles every whole frame in the channel's input; keeps a partial one for the next call. */
static void readFrames(Channel *c) {
    size_t delimiterLen = strlen(PACKET_DELIMITER);
    for (;;) {
        unsigned char *start = find(&c->in, 0, PACKET_DELIMITER);
        if (!start) {
            if (c->in.len >= delimiterLen) consume(&c->in, c->in.len - delimiterLen + 1);
            return;
        }
        consume(&c->in, start - c->in.data);
        unsigned char *dollars = find(&c->in, delimiterLen, DATA_DELIMITER);
        if (!dollars) return;
        size_t typeLen = dollars - c->in.data - delimiterLen;
        size_t head = delimiterLen + typeLen + strlen(DATA_DELIMITER);
        if (c->in.len < head + 4) return;
        unsigned char *p = c->in.data + head;
        size_t len = (size_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
        if (c->in.len < head + 4 + len) return;
        char *contentType = strndup((char *)c->in.data + delimiterLen, typeLen);
        char *command = strndup((char *)p + 4, len);
        consume(&c->in, head + 4 + len);
        handle(c, contentType, command);
        free(contentType);
        free(command);
    }
}

JNIEXPORT jlong JNICALL Java_com_quatezo_experitest_mobileRemote_windows_bbusb_ExperitestUsbChannelJNIObject_openChannel(
        JNIEnv *env, jobject self, jlong pin, jstring password) {
    const char *expected = getenv("BBUSB_STUB_PASSWORD");
    const char *given = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
    int valid = !strcmp(given ? given : "", expected ? expected : "");
    if (given) (*env)->ReleaseStringUTFChars(env, password, given);
    if (deviceCount < 0) loadDevices();
    int known = 0;
    for (int i = 0; i < deviceCount; i++) known |= devices[i] == pin;
    if (!known || !valid) return -1;
    for (int i = 0; i < MAX_CHANNELS; i++) {
        if (!channels[i].open) {
            channels[i].open = 1;
            return i + 1;
        }
    }
    return -2;
}

JNIEXPORT jint JNICALL Java_com_quatezo_experitest_mobileRemote_windows_bbusb_ExperitestUsbChannelJNIObject_closeChannel(
        JNIEnv *env, jobject self, jlong id) {
    Channel *c = channel(id);
    if (!c) return -1;
    free(c->in.data);
    free(c->out.data);
    memset(c, 0, sizeof(*c));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quatezo_experitest_mobileRemote_windows_bbusb_ExperitestUsbChannelJNIObject_sendData(
        JNIEnv *env, jobject self, jlong id, jbyteArray data, jint ofs, jint len) {
    Channel *c = channel(id);
    if (!c) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    append(&c->in, bytes + ofs, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    readFrames(c);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatezo_experitest_mobileRemote_windows_bbusb_ExperitestUsbChannelJNIObject_receiveData(
        JNIEnv *env, jobject self, jlong id, jlong maxExpectedSize) {
    Channel *c = channel(id);
    if (!c) return NULL;
    jsize n = (jsize)(c->out.len < (size_t)maxExpectedSize ? c->out.len : (size_t)maxExpectedSize);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *)c->out.data);
    consume(&c->out, n);
    return result;
}

JNIEXPORT jlongArray JNICALL Java_com_quatezo_experitest_mobileRemote_windows_bbusb_ExperitestUsbChannelJNIObject_getPINs(
        JNIEnv *env, jobject self) {
    if (deviceCount < 0) loadDevices();
    jlongArray result = (*env)->NewLongArray(env, deviceCount);
    (*env)->SetLongArrayRegion(env, result, 0, deviceCount, devices);
    return result;
}
