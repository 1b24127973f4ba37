/*
 * STAND-IN for the native llama/whisper bridge libllama-node.so (no package serves the real one
 * and no weights can be fetched). Exports exactly the JNI functions that LlamaBridge,
 * WhisperBridge and DeviceProbe declare. Every answer is computed from the input:
 *
 * Model files are small text files of this stand-in's own format:
 *     LLAMA-NODE-STUB 1          <- magic line, required
 *     type=llm                   <- llm | mmproj | whisper (must match the loader)
 *     ctx=2048                   <- llm: trained context (the load's nCtx is capped by it)
 *     dim=512                    <- llm: width of the per-token forward pass (dim x dim matvec)
 *     image_tokens=64            <- mmproj: tokens per image (capped by maxImageTokens)
 *     lang=fr                    <- whisper: language reported when none is requested
 * Unknown keys are ignored. Load codes: 0 ok, 1 unreadable, 2 bad magic, 3 wrong type,
 * 4 bad value, 5 no text model loaded (projector).
 *
 * Generation: ChatML template over the messages; prompt tokens = words / punctuation /
 * <|special|> tokens of the templated prompt plus image_tokens per image. The "model" (greedy;
 * temperature, top_p and seed are taken but unused) answers with one piece per image that it
 * describes, then repeats the last user message word by word, then ends (finish 0 = stop);
 * finish 1 = length when maxTokens (> 0) or the context is reached. Stats (ms, measured):
 * [promptTokens, completionTokens, promptMs, genMs, promptMs + genMs].
 * Transcription: 20 ms frames, frames above -34 dBFS form segments, each described by its time
 * span, level and zero-crossing pitch; the output is "<lang>\n<text>", NULL on abort.
 * Probes time real work: memory reads, FMA loops, file reads, page touching.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <time.h>
#include <unistd.h>

#define LB(t, n) JNIEXPORT t JNICALL Java_space_lorleno_clusternode_llama_LlamaBridge_##n
#define WB(t, n) JNIEXPORT t JNICALL Java_space_lorleno_clusternode_audio_WhisperBridge_##n
#define DP(t, n) JNIEXPORT t JNICALL Java_space_lorleno_clusternode_profile_DeviceProbe_##n
#define MARKER "<__media__>"

static double now_ms(void) {
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* ── model files ─────────────────────────────────────────────────────────── */
typedef struct { char type[16]; long ctx, dim, image_tokens; char lang[16]; } model_file;

static int read_model(JNIEnv *env, jstring jpath, const char *want, model_file *m) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return 1;
    char line[256];
    memset(m, 0, sizeof *m);
    m->ctx = 2048; m->dim = 512; m->image_tokens = 64; strcpy(m->lang, "en");
    int rc = (!fgets(line, sizeof line, f) || strncmp(line, "LLAMA-NODE-STUB 1", 17) != 0) ? 2 : 0;
    while (!rc && fgets(line, sizeof line, f)) {
        char key[32], val[64];
        if (sscanf(line, " %31[^=]=%63s", key, val) != 2) continue;
        if (!strcmp(key, "type")) snprintf(m->type, sizeof m->type, "%.15s", val);
        else if (!strcmp(key, "lang")) snprintf(m->lang, sizeof m->lang, "%.15s", val);
        else if (!strcmp(key, "ctx")) m->ctx = atol(val);
        else if (!strcmp(key, "dim")) m->dim = atol(val);
        else if (!strcmp(key, "image_tokens")) m->image_tokens = atol(val);
    }
    fclose(f);
    if (rc) return rc;
    if (strcmp(m->type, want) != 0) return 3;
    if (m->ctx <= 0 || m->dim <= 0 || m->dim > 4096 || m->image_tokens <= 0) return 4;
    return 0;
}

/* ── text model ──────────────────────────────────────────────────────────── */
static struct {
    int loaded, vision; long n_ctx, dim, image_tokens;
    float *w, *x, *y;
} L;
static struct {
    char **pieces; int n_pieces, next, max_tokens, finish;
    long n_prompt, n_gen; double prompt_ms, gen_ms;
} G;

/* One forward step: y = tanh(W x), the cost a real decoder pays per token. */
static void forward(void) {
    long d = L.dim;
    for (long i = 0; i < d; i++) {
        float s = 0; const float *r = L.w + i * d;
        for (long j = 0; j < d; j++) s += r[j] * L.x[j];
        L.y[i] = tanhf(s);
    }
    float *t = L.x; L.x = L.y; L.y = t;
}

static int is_word(unsigned char c) { return isalnum(c) || c >= 0x80; }

/* Tokens of s: runs of letters/digits (UTF-8 bytes included), <|special|>, other chars. */
static long count_tokens(const char *s) {
    long n = 0;
    while (*s) {
        if (isspace((unsigned char)*s)) { s++; continue; }
        n++;
        if (s[0] == '<' && s[1] == '|' && strstr(s, "|>")) s = strstr(s, "|>") + 2;
        else if (is_word((unsigned char)*s)) while (is_word((unsigned char)*s)) s++;
        else s++;
    }
    return n;
}

static void free_completion(void) {
    for (int i = 0; i < G.n_pieces; i++) free(G.pieces[i]);
    free(G.pieces);
    memset(&G, 0, sizeof G);
}

static void add_piece(const char *p) {
    G.pieces = realloc(G.pieces, sizeof(char *) * (G.n_pieces + 1));
    G.pieces[G.n_pieces++] = strdup(p);
}

LB(void, nativeInit)(JNIEnv *e, jobject o, jstring dir) { (void)e; (void)o; (void)dir; }
LB(jstring, nativeSystemInfo)(JNIEnv *e, jobject o) {
    char b[128]; (void)o;
    snprintf(b, sizeof b, "llama-node stand-in | CPU x%ld", sysconf(_SC_NPROCESSORS_ONLN));
    return (*e)->NewStringUTF(e, b);
}
LB(jstring, nativeBackends)(JNIEnv *e, jobject o) { (void)o; return (*e)->NewStringUTF(e, "cpu"); }

LB(void, nativeUnloadModel)(JNIEnv *e, jobject o) {
    (void)e; (void)o;
    free_completion(); free(L.w); free(L.x); free(L.y);
    memset(&L, 0, sizeof L);
}

LB(jint, nativeLoadModel)(JNIEnv *e, jobject o, jstring path, jint n_ctx, jint n_gpu) {
    model_file m; (void)n_gpu;
    int rc = read_model(e, path, "llm", &m);
    if (rc) return rc;
    Java_space_lorleno_clusternode_llama_LlamaBridge_nativeUnloadModel(e, o);
    L.dim = m.dim;
    L.n_ctx = (n_ctx > 0 && n_ctx < m.ctx) ? n_ctx : m.ctx;
    L.w = malloc(sizeof(float) * m.dim * m.dim);
    L.x = calloc(m.dim, sizeof(float)); L.y = calloc(m.dim, sizeof(float));
    uint32_t r = 2463534242u ^ (uint32_t)m.dim;
    for (long i = 0; i < m.dim * m.dim; i++) {
        r ^= r << 13; r ^= r >> 17; r ^= r << 5;
        L.w[i] = ((float)(r & 0xffff) / 65536.f - 0.5f) / sqrtf((float)m.dim);
    }
    L.loaded = 1;
    return 0;
}
LB(jboolean, nativeIsModelLoaded)(JNIEnv *e, jobject o) { (void)e; (void)o; return L.loaded; }
LB(jint, nativeContextSize)(JNIEnv *e, jobject o) { (void)e; (void)o; return L.loaded ? L.n_ctx : 0; }

LB(jint, nativeLoadProjector)(JNIEnv *e, jobject o, jstring path, jint max_tokens) {
    model_file m; (void)o;
    if (!L.loaded) return 5;
    int rc = read_model(e, path, "mmproj", &m);
    if (rc) return rc;
    L.image_tokens = (max_tokens > 0 && max_tokens < m.image_tokens) ? max_tokens : m.image_tokens;
    L.vision = 1;
    return 0;
}
LB(void, nativeUnloadProjector)(JNIEnv *e, jobject o) { (void)e; (void)o; L.vision = 0; }
LB(jboolean, nativeHasVision)(JNIEnv *e, jobject o) { (void)e; (void)o; return L.vision; }
LB(jstring, nativeMediaMarker)(JNIEnv *e, jobject o) { (void)o; return (*e)->NewStringUTF(e, MARKER); }

/* Returns the prompt token count, or -1 no model, -2 images without vision, -3 marker/image
 * mismatch, -4 prompt longer than the context. */
LB(jint, nativeBeginCompletion)(JNIEnv *e, jobject o, jobjectArray roles, jobjectArray contents,
                               jobjectArray images, jfloat temp, jfloat top_p, jint max_tokens,
                               jint seed) {
    (void)o; (void)temp; (void)top_p; (void)seed;
    free_completion();
    if (!L.loaded) return -1;
    int n = (*e)->GetArrayLength(e, contents);
    int n_img = images ? (*e)->GetArrayLength(e, images) : 0;
    if (n_img > 0 && !L.vision) return -2;
    size_t cap = 64, len = 0; char *prompt = malloc(cap);
    const char *last_user = NULL; jstring last_user_j = NULL;
    prompt[0] = 0;
    for (int i = 0; i < n; i++) {
        jstring jr = (*e)->GetObjectArrayElement(e, roles, i), jc = (*e)->GetObjectArrayElement(e, contents, i);
        const char *r = (*e)->GetStringUTFChars(e, jr, NULL), *c = (*e)->GetStringUTFChars(e, jc, NULL);
        size_t need = len + strlen(r) + strlen(c) + 64;
        if (need > cap) { cap = need * 2; prompt = realloc(prompt, cap); }
        len += sprintf(prompt + len, "<|im_start|>%s\n%s<|im_end|>\n", r, c);
        if (!strcmp(r, "user")) {
            if (last_user) { (*e)->ReleaseStringUTFChars(e, last_user_j, last_user); (*e)->DeleteLocalRef(e, last_user_j); }
            last_user = c; last_user_j = jc;
        } else { (*e)->ReleaseStringUTFChars(e, jc, c); (*e)->DeleteLocalRef(e, jc); }
        (*e)->ReleaseStringUTFChars(e, jr, r); (*e)->DeleteLocalRef(e, jr);
    }
    if (len + 32 > cap) prompt = realloc(prompt, len + 32);
    strcpy(prompt + len, "<|im_start|>assistant\n");
    int markers = 0;
    for (char *p = strstr(prompt, MARKER); p; p = strstr(p, MARKER)) { memset(p, ' ', strlen(MARKER)); markers++; }
    long n_prompt = count_tokens(prompt) + (long)n_img * L.image_tokens;
    free(prompt);
    int rc = markers != n_img ? -3 : n_prompt > L.n_ctx ? -4 : 0;
    if (!rc) {
        char b[256];
        for (int i = 0; i < n_img; i++) {
            jbyteArray im = (*e)->GetObjectArrayElement(e, images, i);
            jsize sz = (*e)->GetArrayLength(e, im);
            jbyte head[4] = {0};
            (*e)->GetByteArrayRegion(e, im, 0, sz < 4 ? sz : 4, head);
            const char *fmt = (head[0] == (jbyte)0xFF && head[1] == (jbyte)0xD8) ? "jpeg"
                            : (head[1] == 'P' && head[2] == 'N') ? "png" : "unknown";
            snprintf(b, sizeof b, "%s[image %d: %s, %d bytes]", i ? " " : "", i + 1, fmt, (int)sz);
            add_piece(b); (*e)->DeleteLocalRef(e, im);
        }
        for (const char *s = last_user ? last_user : ""; *s;) {
            while (*s && isspace((unsigned char)*s)) s++;
            const char *w = s;
            while (*s && !isspace((unsigned char)*s)) s++;
            if (s == w || s - w > 200) continue;
            if (!strncmp(w, MARKER, strlen(MARKER)) && s - w == (long)strlen(MARKER)) continue;
            snprintf(b, sizeof b, "%s%.*s", G.n_pieces ? " " : "", (int)(s - w), w);
            add_piece(b);
        }
        G.max_tokens = max_tokens; G.n_prompt = n_prompt;
        double t0 = now_ms();
        memset(L.x, 0, sizeof(float) * L.dim); L.x[0] = 1;
        for (long t = 0; t < n_prompt; t++) forward();
        G.prompt_ms = now_ms() - t0;
    }
    if (last_user) (*e)->ReleaseStringUTFChars(e, last_user_j, last_user);
    return rc ? rc : (jint)n_prompt;
}

LB(jstring, nativeNextToken)(JNIEnv *e, jobject o) {
    (void)o;
    if (G.next >= G.n_pieces) { G.finish = 0; return NULL; }
    if ((G.max_tokens > 0 && G.n_gen >= G.max_tokens) || G.n_prompt + G.n_gen >= L.n_ctx) {
        G.finish = 1; return NULL;
    }
    double t0 = now_ms();
    forward();
    G.gen_ms += now_ms() - t0;
    G.n_gen++;
    return (*e)->NewStringUTF(e, G.pieces[G.next++]);
}
LB(void, nativeEndCompletion)(JNIEnv *e, jobject o) {
    (void)e; (void)o;
    for (int i = 0; i < G.n_pieces; i++) free(G.pieces[i]);
    free(G.pieces); G.pieces = NULL; G.n_pieces = G.next = 0;
}
LB(jlongArray, nativeStats)(JNIEnv *e, jobject o) {
    (void)o;
    jlong s[5] = { G.n_prompt, G.n_gen, (jlong)G.prompt_ms, (jlong)G.gen_ms, (jlong)(G.prompt_ms + G.gen_ms) };
    jlongArray a = (*e)->NewLongArray(e, 5);
    (*e)->SetLongArrayRegion(e, a, 0, 5, s);
    return a;
}
LB(jint, nativeFinishReason)(JNIEnv *e, jobject o) { (void)e; (void)o; return G.finish; }

/* ── transcription ───────────────────────────────────────────────────────── */
static struct { int loaded; char lang[16]; } W;
static volatile int w_abort;

WB(jint, nativeLoad)(JNIEnv *e, jobject o, jstring path) {
    model_file m; (void)o;
    int rc = read_model(e, path, "whisper", &m);
    if (rc) return rc;
    W.loaded = 1; snprintf(W.lang, sizeof W.lang, "%s", m.lang);
    return 0;
}
WB(jboolean, nativeIsLoaded)(JNIEnv *e, jobject o) { (void)e; (void)o; return W.loaded; }
WB(void, nativeAbort)(JNIEnv *e, jobject o) { (void)e; (void)o; w_abort = 1; }
WB(void, nativeUnload)(JNIEnv *e, jobject o) { (void)e; (void)o; W.loaded = 0; }

WB(jbyteArray, nativeTranscribe)(JNIEnv *e, jobject o, jfloatArray samples, jstring jlang) {
    (void)o;
    if (!W.loaded) return NULL;
    jsize n = (*e)->GetArrayLength(e, samples);
    float *s = (*e)->GetFloatArrayElements(e, samples, NULL);
    const int F = 320, GAP = 10;             /* 20 ms frames; segments closer than 200 ms merge */
    size_t cap = 256, len = 0; char *out = malloc(cap);
    const char *lang = jlang ? (*e)->GetStringUTFChars(e, jlang, NULL) : NULL;
    len = sprintf(out, "%.15s\n", lang && *lang ? lang : W.lang);
    if (lang) (*e)->ReleaseStringUTFChars(e, jlang, lang);
    int nf = n / F, start = -1, last = -1, vf = 0, segs = 0, aborted = 0;
    double energy = 0; long zc = 0;
    for (int f = 0; f <= nf; f++) {
        if (w_abort) { aborted = 1; break; }
        double sum = 0; int voiced = 0;
        if (f < nf) {
            for (int i = f * F; i < (f + 1) * F; i++) sum += (double)s[i] * s[i];
            voiced = sqrt(sum / F) > 0.02;     /* -34 dBFS */
        }
        if (voiced) {
            if (start < 0) { start = f; energy = 0; zc = 0; vf = 0; }
            last = f; vf++; energy += sum;
            for (int i = f ? f * F : 1; i < (f + 1) * F; i++) zc += (s[i - 1] < 0) != (s[i] < 0);
        } else if (start >= 0 && (f - last > GAP || f == nf)) {
            if (vf >= 3) {
                double db = 10 * log10(energy / ((double)vf * F)), hz = zc / 2.0 / (vf * 0.02);
                if (len + 96 > cap) { cap *= 2; out = realloc(out, cap); }
                len += sprintf(out + len, "%sSegment %d, %.2f-%.2f s: sound at %.0f dBFS, about %.0f Hz.",
                               segs ? " " : "", segs + 1, start * 0.02, (last + 1) * 0.02, db, hz);
                segs++;
            }
            start = -1;
        }
    }
    (*e)->ReleaseFloatArrayElements(e, samples, s, JNI_ABORT);
    w_abort = 0;
    jbyteArray r = NULL;
    if (!aborted) {
        r = (*e)->NewByteArray(e, (jsize)len);
        (*e)->SetByteArrayRegion(e, r, 0, (jsize)len, (const jbyte *)out);
    }
    free(out);
    return r;
}

/* ── device probes ───────────────────────────────────────────────────────── */
static long n_cpus(void) { long n = sysconf(_SC_NPROCESSORS_ONLN); return n > 0 ? n : 1; }
static long avail_bytes(void) { return sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE); }
static long total_bytes(void) { return sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE); }

typedef struct { const uint64_t *p; size_t n; uint64_t sum; double flops; double ms; } job;

static void *read_slice(void *a) {
    job *j = a; uint64_t s = 0;
    for (size_t i = 0; i < j->n; i++) s += j->p[i];
    j->sum = s; return NULL;
}
static void *fma_loop(void *a) {
    job *j = a; float v[64], m = 0.999f, c = 0.001f; double t0 = now_ms(); long it = 0;
    for (int i = 0; i < 64; i++) v[i] = (float)i;
    while (now_ms() - t0 < j->ms) {
        for (int r = 0; r < 4096; r++) for (int i = 0; i < 64; i++) v[i] = v[i] * m + c;
        it++;
    }
    j->flops = it * 4096.0 * 64 * 2; j->sum = (uint64_t)v[7];
    j->ms = now_ms() - t0; return NULL;
}
/* GFLOPS over `threads` threads running FMA loops for `ms`. */
static double gflops(long threads, double ms) {
    pthread_t t[64]; job j[64]; double f = 0, el = 0;
    if (threads > 64) threads = 64;
    for (long i = 0; i < threads; i++) { j[i].ms = ms; pthread_create(&t[i], NULL, fma_loop, &j[i]); }
    for (long i = 0; i < threads; i++) { pthread_join(t[i], NULL); f += j[i].flops; if (j[i].ms > el) el = j[i].ms; }
    return f / (el * 1e6);
}
static jstring jsonf(JNIEnv *e, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static jstring jsonf(JNIEnv *e, const char *fmt, ...) {
    char b[512]; va_list ap; va_start(ap, fmt); vsnprintf(b, sizeof b, fmt, ap); va_end(ap);
    return (*e)->NewStringUTF(e, b);
}

DP(jstring, nativeMemBandwidth)(JNIEnv *e, jobject o, jlong max_bytes) {
    (void)o;
    size_t bytes = max_bytes > 0 ? (size_t)max_bytes : 64u << 20;
    uint64_t *buf = malloc(bytes);
    if (!buf) return jsonf(e, "{\"error\":\"alloc\"}");
    memset(buf, 1, bytes);
    long th = n_cpus() > 8 ? 8 : n_cpus(); size_t words = bytes / 8, per = words / th;
    pthread_t t[8]; job j[8]; double best = 0;
    for (int pass = 0; pass < 3; pass++) {
        double t0 = now_ms();
        for (long i = 0; i < th; i++) { j[i].p = buf + i * per; j[i].n = per; pthread_create(&t[i], NULL, read_slice, &j[i]); }
        for (long i = 0; i < th; i++) pthread_join(t[i], NULL);
        double gbs = per * th * 8 / ((now_ms() - t0) * 1e6);
        if (gbs > best) best = gbs;
    }
    free(buf);
    return jsonf(e, "{\"gbs\":%.3f,\"threads\":%ld,\"bytes\":%zu}", best, th, bytes);
}

DP(jdouble, nativeComputeGflops)(JNIEnv *e, jobject o) { (void)e; (void)o; return gflops(n_cpus(), 300); }

DP(jstring, nativeSustain)(JNIEnv *e, jobject o, jdouble seconds, jdouble sample_s) {
    (void)o;
    if (sample_s <= 0 || seconds < sample_s) return jsonf(e, "{\"error\":\"window\"}");
    int n = (int)(seconds / sample_s); double first = 0, last = 0, knee = -1;
    for (int i = 0; i < n; i++) {
        last = gflops(n_cpus(), sample_s * 1000);
        if (i == 0) first = last;
        else if (knee < 0 && last < 0.9 * first) knee = i * sample_s;
    }
    char k[32];
    if (knee < 0) strcpy(k, "null"); else snprintf(k, sizeof k, "%.2f", knee);
    return jsonf(e, "{\"kneeS\":%s,\"ratio\":%.3f,\"firstGflops\":%.2f,\"lastGflops\":%.2f,\"samples\":%d}",
                 k, first > 0 ? last / first : 0, first, last, n);
}

DP(jstring, nativeStorageRead)(JNIEnv *e, jobject o, jstring jdir, jlong bytes) {
    (void)o;
    const char *dir = (*e)->GetStringUTFChars(e, jdir, NULL);
    char path[1024]; snprintf(path, sizeof path, "%s/.llama-node-probe-%d", dir, (int)getpid());
    (*e)->ReleaseStringUTFChars(e, jdir, dir);
    int fd = open(path, O_CREAT | O_TRUNC | O_RDWR, 0600);
    if (fd < 0) return jsonf(e, "{\"error\":\"open\"}");
    size_t chunk = 1 << 20; char *b = malloc(chunk); long done = 0;
    for (size_t i = 0; i < chunk; i++) b[i] = (char)(i * 2654435761u >> 24);
    while (done < bytes && write(fd, b, chunk) == (ssize_t)chunk) done += chunk;
    fsync(fd);
    int dropped = posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED) == 0;
    lseek(fd, 0, SEEK_SET);
    double t0 = now_ms(); long got = 0; ssize_t r;
    while ((r = read(fd, b, chunk)) > 0) got += r;
    double ms = now_ms() - t0;
    close(fd); unlink(path); free(b);
    return jsonf(e, "{\"readMBs\":%.1f,\"cacheDropped\":%s,\"bytes\":%ld}",
                 ms > 0 ? got / 1e3 / ms : 0, dropped ? "true" : "false", got);
}

DP(jstring, nativeGemvQ4Bandwidth)(JNIEnv *e, jobject o, jlong max_bytes, jboolean thorough) {
    (void)o;
    size_t cols = 4096, bytes = max_bytes > 0 ? (size_t)max_bytes : 64u << 20;
    if (!thorough && bytes > (64u << 20)) bytes = 64u << 20;
    size_t rows = bytes / (cols / 2);
    uint8_t *q = malloc(rows * cols / 2); float x[4096], acc = 0;
    if (!q) return jsonf(e, "{\"error\":\"alloc\"}");
    for (size_t i = 0; i < rows * cols / 2; i++) q[i] = (uint8_t)(i * 131);
    for (size_t i = 0; i < cols; i++) x[i] = 1.0f / (1 + i);
    double t0 = now_ms();
    for (size_t r = 0; r < rows; r++) {
        const uint8_t *row = q + r * cols / 2; float s = 0;
        for (size_t c = 0; c < cols / 2; c++) s += ((row[c] & 15) - 8) * x[2 * c] + ((row[c] >> 4) - 8) * x[2 * c + 1];
        acc += s;
    }
    double ms = now_ms() - t0;
    free(q);
    return jsonf(e, "{\"gbs\":%.3f,\"bytes\":%zu,\"check\":%.1f}", rows * cols / 2 / (ms * 1e6), rows * cols / 2, acc);
}

DP(jstring, nativeBackends)(JNIEnv *e, jobject o) {
    (void)o;
    return jsonf(e, "[{\"name\":\"CPU\",\"registry\":\"cpu\",\"type\":\"cpu\",\"gflops\":%.2f,"
                    "\"memFreeBytes\":%ld,\"memTotalBytes\":%ld}]", gflops(n_cpus(), 200), avail_bytes(), total_bytes());
}

/* Maps and touches `bytes` of anonymous memory; returns ms or -1 when it does not fit. */
static double touch(long bytes) {
    if (bytes <= 0 || bytes > avail_bytes()) return -1;
    char *p = mmap(NULL, bytes, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (p == MAP_FAILED) return -1;
    double t0 = now_ms();
    for (long i = 0; i < bytes; i += 4096) p[i] = (char)i;
    double ms = now_ms() - t0;
    munmap(p, bytes);
    return ms;
}

DP(jlong, nativeUsableMem)(JNIEnv *e, jobject o, jlong cap) {
    (void)e; (void)o; long a = avail_bytes();
    return cap > 0 && cap < a ? cap : a;
}
DP(jboolean, nativeTientEnMemoire)(JNIEnv *e, jobject o, jlong bytes) { (void)e; (void)o; return touch(bytes) >= 0; }

DP(jstring, nativeMemoryProfile)(JNIEnv *e, jobject o, jlong max_bytes, jboolean thorough) {
    (void)o;
    long a = avail_bytes(), probe = max_bytes > 0 && max_bytes < a / 2 ? max_bytes : a / 2;
    if (!thorough && probe > (256L << 20)) probe = 256L << 20;
    double ms = touch(probe);
    return jsonf(e, "{\"totalBytes\":%ld,\"availBytes\":%ld,\"touchedBytes\":%ld,\"touchGbs\":%.3f}",
                 total_bytes(), a, ms >= 0 ? probe : 0, ms > 0 ? probe / (ms * 1e6) : 0);
}
