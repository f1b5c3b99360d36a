/*
 * hidapi.c - a stand-in for the hidapi library that simulates the program's USB data loggers
 * (VID 0x04D8, PID 0x0204), for tests and runs on machines without one. hid4java 0.8.0 loads it
 * through JNA as "hidapi" when the JVM runs with -Djna.library.path=stubs/hidapi.
 *
 * Build: gcc -shared -fPIC -O2 -o stubs/hidapi/libhidapi.so stubs/hidapi/hidapi.c
 * Environment: LOGGER_SIM_TYPE = RHT|T|2PT|K|P|WS (default RHT) for the logger at path "sim/logger1";
 * LOGGER_SIM_SECOND = a type adds a second logger at "sim/logger2"; LOGGER_SIM_EXID = EXID word
 * (bit 0 hazard, 1 extended range, 2 delayed start) instead of the type's default.
 *
 * Each logger keeps its state in memory (nothing is persisted) and answers every request from it as
 * /work/shared/PROTOCOL.md describes: type/subtype/EXID, serial, firmware, status, clock, the
 * configuration and adjust blocks with their Fletcher-16 CRC, the 256-byte MFT session table and a
 * 1 MiB ring of measures. While ON it records one measure per configured period (computed lazily
 * from wall time), each channel a smooth function of time encoded as the type's raw u16. Two
 * sessions recorded the same way in the past are there from the start.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <wchar.h>

struct hid_device_info {
    char *path;
    unsigned short vendor_id, product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string, *product_string;
    unsigned short usage_page, usage;
    int interface_number;
    struct hid_device_info *next;
    int bus_type; /* hidapi >= 0.13: HID_API_BUS_USB = 1 */
};

enum { T = 1, RHT = 2, PT2 = 3, K = 4, P = 6, WS = 9 };
enum { OFF = 1, ON = 2, WAIT = 3 };
#define MEM (1024 * 1024)
#define VID 0x04D8
#define PID 0x0204

static const struct { const char *name; int code, ch, sub, exid, adj; } TYPES[] = {
    /* subtype: sensor code << 4 | EXID present (bit 3) | form factor 2 (recorder) */
    {"T", T, 1, 0x1A, 1, 16},  {"RHT", RHT, 2, 0x6A, 1, 4}, {"2PT", PT2, 2, 0x4A, 1, 38},
    {"K", K, 2, 0x52, 0, 30},  {"P", P, 2, 0x3A, 1, 79},    {"WS", WS, 4, 0x62, 0, 4},
};

typedef struct {
    int t;                      /* index into TYPES */
    int status, csz, n, cnt_lo, cnt_hi;
    uint8_t sub;
    uint16_t exid;
    unsigned serial;
    long clk_adj;               /* device clock minus local wall clock, s */
    long start, wait_until;     /* real UTC seconds: session start, WAIT -> ON */
    uint32_t nmeas;             /* measure counter for GET_MEASURE_LAST */
    uint16_t last[4];
    uint8_t cfg[81], adj[79], mft[256], mem[MEM];
    char path[16];
    wchar_t wserial[8];
} Logger;

struct hid_device_ { Logger *lg; int nonblock, rlen; uint8_t reply[64]; };
typedef struct hid_device_ hid_device;

static Logger loggers[2];
static int nloggers = -1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static wchar_t err[128]; /* 512 bytes: hid4java reads that many from hid_error */

/* ---- little helpers (no libm, so the .so needs nothing beyond libc) ---- */
static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t get16(const uint8_t *p) { return p[0] | p[1] << 8; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void put16(uint8_t *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void putf(uint8_t *p, float f) { memcpy(p, &f, 4); } /* little-endian hosts (x86, Arm) */
static long rnd(double x) { return x < 0 ? -(long)(-x + 0.5) : (long)(x + 0.5); }
static uint16_t clamp16(double x) { return x < 0 ? 0 : x > 65535 ? 65535 : (uint16_t)rnd(x); }
static double ex(double x) { double s = 1, a = 1; for (int i = 1; i < 40; i++) s += a *= x / i; return s; }
static double sn(double x) {
    x -= 6.283185307179586 * (long)(x / 6.283185307179586);
    double s = 0, a = x;
    for (int i = 1; i < 40; i += 2) { s += a; a *= -x * x / ((i + 1) * (i + 2)); }
    return s;
}
static double wave(double t, double period) { return sn(6.283185307179586 * t / period); }
static void seterr(const char *m) { swprintf(err, 128, L"%s", m); }

/* Checksum.fletcher16UsbLegacy: both sums start at 0xFF, folded after every 20 bytes and at the end. */
static unsigned fletcher(const uint8_t *d, int n) {
    unsigned s1 = 0xFF, s2 = 0xFF;
    while (n > 0) {
        int l = n > 20 ? 20 : n;
        n -= l;
        while (l--) { s1 = (s1 + *d++) & 0xFFFF; s2 = (s2 + s1) & 0xFFFF; }
        s1 = (s1 & 0xFF) + (s1 >> 8); s2 = (s2 & 0xFF) + (s2 >> 8);
    }
    s1 = (s1 & 0xFF) + (s1 >> 8); s2 = (s2 & 0xFF) + (s2 >> 8);
    return (s2 & 0xFF) << 8 | (s1 & 0xFF);
}
static void seal(uint8_t *b, int n) { put16(b + n - 2, fletcher(b, n - 2)); }

static time_t now(void) { return time(NULL); }
static long tzoff(time_t t) { struct tm tm; localtime_r(&t, &tm); return tm.tm_gmtoff; }
/* Device time: local wall-clock time as epoch seconds, plus whatever TIME_SET moved it by. */
static uint32_t devtime(Logger *L, time_t t) { return (uint32_t)(t + tzoff(t) + L->clk_adj); }
static int type(Logger *L) { return TYPES[L->t].code; }
static int nch(Logger *L) { return TYPES[L->t].ch; }
static int period(Logger *L) { int p = get16(L->cfg + 5) | (L->cfg[50] & 1) << 16; return p ? p : 1; }
static int hazard(Logger *L) { return (L->sub & 8) && (L->exid & 1); }
static int delayed(Logger *L) { return (L->sub & 8) && (L->exid & 4); }

/* ---- measures: physical values per channel, then the raw u16 the type's DeviceAdjust decodes ---- */
static const int PT1000_TAB[20] = {0, 2586, 5177, 7774, 10377, 12984, 15597, 18215, 20838, 23466,
                                   26099, 28738, 31381, 34030, 36684, 39344, 42009, 44679, 47354, 50035};
static double emf_k(double t) { /* type K thermocouple, t >= 0 degC -> mV (DeviceAdjustK's coefficients) */
    static const double a[10] = {-0.017600413686, 0.038921204975, 1.8558770032E-5, -9.9457592874E-8,
        3.1840945719E-10, -5.6072844889E-13, 5.6075059059E-16, -3.2020720003E-19, 9.7151147152E-23, -1.2104721275E-26};
    double r = 0.1185976 * ex(-0.0001183432 * (t - 126.9686) * (t - 126.9686)), p = 1;
    for (int j = 0; j < 10; j++, p *= t) r += a[j] * p;
    return r;
}
static uint16_t k_cold(double t) { /* inverse of DeviceAdjustK.decodeCold */
    int res = (int)rnd(t * 400 + 18000), k = 0;
    while (k < 18 && PT1000_TAB[k + 1] <= res) k++;
    long v = 32916 + k * 1024L + (long)(res - PT1000_TAB[k]) * 1024 / (PT1000_TAB[k + 1] - PT1000_TAB[k]);
    return clamp16((v * 2048 + 1874) / 1875);
}
static uint16_t sht21_t(double t) { return clamp16((t + 46.85) * 65536 / 175.72); }
static uint16_t sht21_h(double h) { return clamp16((h + 6) * 65536 / 125); }
static uint16_t pt1000(double t) { return clamp16(1000 * (1 + 3.9083e-3 * t - 5.775e-7 * t * t) * 655360 / 41000); }

static void measure(Logger *L, time_t when, double v[4], uint16_t raw[4]) {
    double t = (double)when + (L - loggers) * 1234.0;
    double ta = 21 + 3 * wave(t, 3671) + 2 * wave(t, 90000), rh = 45 + 10 * wave(t, 5413);
    switch (type(L)) {
    case T: v[0] = ta; raw[0] = (uint16_t)(rnd(ta * 16) & 0xFFF); break;
    case RHT: v[0] = ta; v[1] = rh; raw[0] = sht21_t(ta); raw[1] = sht21_h(rh); break;
    case PT2: v[0] = ta; v[1] = 4 + 1.5 * wave(t, 1800); raw[0] = pt1000(v[0]); raw[1] = pt1000(v[1]); break;
    case K: v[0] = 150 + 25 * wave(t, 2700); v[1] = ta;
        raw[0] = (uint16_t)rnd((emf_k(v[0]) - emf_k(ta)) * 512); raw[1] = k_cold(ta); break;
    case P: /* T as bits 8-14 + sixteenths; P (kgf/cm2) through calibration type 1: 0..60000 raw = 0..10 */
        v[0] = ta; v[1] = 6 + 0.5 * wave(t, 2400); raw[0] = (uint16_t)(rnd(ta * 16) << 4);
        raw[1] = clamp16(v[1] * 6000 / (1 + 0.0014 * (ta - 25) / 110)); break;
    case WS: v[0] = ta; v[1] = rh; v[2] = ta + 0.4; v[3] = 755 + 5 * wave(t, 7200);
        raw[0] = sht21_t(ta); raw[1] = sht21_h(rh); raw[2] = clamp16(v[2] * 100); raw[3] = clamp16(v[3] * 50); break;
    }
}

/* Hazard latch: fcfg bit 2 (below lower) / bit 3 (above upper) once out of range longer than the time ticks. */
static int hz_code(Logger *L, int code, double *v) {
    if (type(L) == RHT) { *v = (code - 2667) * 0.015; return code != 32768; }
    if (type(L) == PT2 || type(L) == P) { *v = (code - 10926) * 0.025; return code != 0; }
    int r = code & 0xFFF; *v = (r & 0x800 ? r - 4096 : r) * 0.0625; return code != 7024;
}
static void hazard_check(Logger *L, const double *v) {
    uint8_t *c = L->cfg;
    if (!hazard(L) || L->csz < 77) return;
    int big = L->csz >= 81, lo = 0, hi = 0, t = type(L);
    double lv, hv;
    int lon = hz_code(L, get16(c + 55), &lv), hon = hz_code(L, get16(c + 57), &hv);
    for (int ch = 0; ch < nch(L); ch++) {
        if ((t == P && ch != 1) || (t == RHT && ch == 1)) continue;
        lo |= lon && v[ch] < lv; hi |= hon && v[ch] > hv;
    }
    if (t == RHT && big) {
        if (get16(c + 59) != 32768 && v[1] < get16(c + 59) * 0.01) lo = 1;
        if (get16(c + 61) != 32768 && v[1] > get16(c + 61) * 0.01) hi = 1;
    }
    L->cnt_lo = lo ? L->cnt_lo + 1 : 0; L->cnt_hi = hi ? L->cnt_hi + 1 : 0;
    uint8_t f = c[54];
    if (L->cnt_lo && L->cnt_lo > get16(c + (big ? 63 : 59))) f |= 0x04;
    if (L->cnt_hi && L->cnt_hi > get16(c + (big ? 65 : 61))) f |= 0x08;
    if (f != c[54]) { c[54] = f; seal(c, L->csz); }
}

/* ---- recording into the ring and the MFT (records: begin, end inclusive, start in device time) ---- */
static uint8_t *cur_rec(Logger *L) { return L->mft + 2 + 12 * (L->mft[1] - 1); }

static void session_begin(Logger *L, time_t t) {
    uint32_t begin = L->mft[1] ? (get32(cur_rec(L) + 4) + 1) % MEM : 0;
    if (L->mft[1] == 21) { memmove(L->mft + 2, L->mft + 14, 240); L->mft[1]--; }
    L->mft[1]++;
    uint8_t *r = cur_rec(L);
    put32(r, begin); put32(r + 4, (begin + MEM - 1) % MEM); put32(r + 8, devtime(L, t));
    seal(L->mft, 256);
    L->status = ON; L->start = t; L->n = 0; L->cnt_lo = L->cnt_hi = 0; L->wait_until = 0;
}

static void session_end(Logger *L, int status) {
    if (L->status == ON && L->n == 0 && L->mft[1]) { L->mft[1]--; seal(L->mft, 256); } /* nothing recorded */
    L->status = status; L->wait_until = 0;
}

static void record(Logger *L, time_t t) {
    int bpm = 2 * nch(L);
    uint8_t *r = cur_rec(L);
    uint32_t begin = get32(r), pos = (get32(r + 4) + 1) % MEM;
    double v[4];
    measure(L, t, v, L->last);
    for (int i = 0; i < bpm; i++) L->mem[(pos + i) % MEM] = (uint8_t)(L->last[i / 2] >> (8 * (i & 1)));
    uint32_t end = (pos + bpm - 1) % MEM;
    if ((end + MEM - begin) % MEM + 1 > MEM - (uint32_t)bpm) put32(r, (begin + bpm) % MEM); /* ring full: drop oldest */
    put32(r + 4, end);
    seal(L->mft, 256);
    L->n++; L->nmeas++;
    hazard_check(L, v);
}

static uint64_t used_bytes(Logger *L) {
    uint64_t s = 0;
    /* an open session with no measure yet (end = begin - 1) holds no bytes */
    for (int i = 0; i < L->mft[1] - (L->status == ON && L->n == 0); i++) s += (get32(L->mft + 6 + 12 * i) + MEM - get32(L->mft + 2 + 12 * i)) % MEM + 1;
    return s;
}

/* Brings the logger up to the present: WAIT -> ON when due, one measure per elapsed period while ON. */
static void advance(Logger *L) {
    time_t tn = now();
    if (L->status == WAIT && L->wait_until && tn >= L->wait_until) session_begin(L, L->wait_until);
    while (L->status == ON) {
        time_t t = L->start + (time_t)L->n * period(L);
        uint32_t stop = get32(L->cfg + 11);
        if (t > tn) break;
        if ((stop && stop > get32(cur_rec(L) + 8) && devtime(L, t) >= stop) ||
            (L->cfg[23] == 1 && used_bytes(L) + 2 * nch(L) > MEM)) { session_end(L, OFF); break; }
        record(L, t);
    }
}

/* ---- initial state ---- */
static int type_index(const char *s) {
    for (int i = 0; s && i < 6; i++) if (!strcasecmp(s, TYPES[i].name)) return i;
    return -1;
}

static void init_logger(Logger *L, int idx, int t) {
    memset(L, 0, sizeof *L);
    L->t = t; L->sub = TYPES[t].sub; L->exid = TYPES[t].exid; L->status = OFF;
    const char *e = getenv("LOGGER_SIM_EXID");
    if (e && *e) { L->exid = (uint16_t)strtol(e, NULL, 0); L->sub = L->exid ? L->sub | 8 : L->sub & ~8; }
    L->serial = 0x2100 + 0x100 * idx + TYPES[t].code;
    snprintf(L->path, sizeof L->path, "sim/logger%d", idx + 1);
    swprintf(L->wserial, 8, L"%04X", L->serial);
    int ty = TYPES[t].code, hz = hazard(L);
    /* Size as hidFileCtrlParamWireBytes: 69 with delayed start, 77 for T/2PT/P and 81 for RHT with hazard. */
    L->csz = delayed(L) ? 69 : hz && (ty == T || ty == PT2 || ty == P) ? 77 : hz && ty == RHT ? 81 : 69;
    uint8_t *c = L->cfg;
    c[0] = L->csz;
    put16(c + 5, 60);                                  /* period, s */
    put32(c + 15, devtime(L, now() - 400L * 86400));   /* manufactured */
    c[23] = 0; c[24] = 0;                              /* cyclic record, start by time */
    snprintf((char *)c + 25, 20, "SIM %s #%d", TYPES[t].name, idx + 1);
    c[48] = (1 << TYPES[t].ch) - 1;
    if (L->csz >= 77) { /* lower thresholds off, upper ones set above the simulated range */
        int rh = ty == RHT;
        put16(c + 55, rh ? 32768 : ty == T ? 7024 : 0);
        put16(c + 57, rh ? 4668 : ty == T ? 480 : ty == P ? 11246 : 12126); /* 30 degC; P: 8.0 */
        if (L->csz >= 81) { put16(c + 59, 32768); put16(c + 61, 8000); }  /* RH upper 80 % */
    }
    seal(c, L->csz);
    uint8_t *a = L->adj;
    int as = TYPES[t].adj;
    a[0] = as;
    if (ty == T) putf(a + 6, 1);
    if (ty == PT2) for (int i = 0; i < 8; i += 2) putf(a + 8 + 4 * i, 1);      /* offsets 0, gains 1 */
    if (ty == K) { putf(a + 8, 1); putf(a + 24, 1); }
    if (ty == P) { a[1] = 1; putf(a + 33, 60000); putf(a + 57, 10); }       /* raw 0..60000 -> 0..10 */
    seal(a, as);
    memset(L->mem, 0xFF, MEM);
    L->mft[0] = 0xFC;
    seal(L->mft, 256);
    long ago[2][2] = {{3 * 86400L, 6 * 3600L}, {86400L, 8 * 3600L}}; /* two past sessions: start, length */
    for (int s = 0; s < 2; s++) {
        time_t t0 = now() - ago[s][0];
        session_begin(L, t0);
        for (long d = 0; d < ago[s][1]; d += period(L)) record(L, t0 + d);
        session_end(L, OFF);
    }
}

static void setup(void) {
    if (nloggers >= 0) return;
    int t = type_index(getenv("LOGGER_SIM_TYPE")), t2 = type_index(getenv("LOGGER_SIM_SECOND"));
    init_logger(&loggers[0], 0, t < 0 ? 1 : t);
    nloggers = 1;
    if (t2 >= 0) init_logger(&loggers[nloggers++], 1, t2);
}

/* ---- requests: m = [cmd, params...] (the report id hid4java puts first is already dropped) ---- */
static void paged(hid_device *d, const uint8_t *src, int size, int off, int cnt) {
    int n = off < size ? size - off : 0;
    if (n > cnt) n = cnt;
    if (n > 61) n = 61;
    d->reply[2] = n;
    memcpy(d->reply + 3, src + off, n);
}
static void store(uint8_t *dst, int size, const uint8_t *m, int len) {
    int off = m[1], cnt = m[2];
    if (cnt > len - 3) cnt = len - 3;
    if (off + cnt > size) cnt = size - off;
    if (cnt > 0) memcpy(dst + off, m + 3, cnt);
}

static void handle(hid_device *d, const uint8_t *m, int len) {
    Logger *L = d->lg;
    uint8_t *r = d->reply, cmd = m[0];
    time_t tn = now();
    memset(r, 0, 64);
    r[0] = cmd;
    advance(L);
    switch (cmd) {
    case 0x11: r[1] = 4; r[2] = type(L); r[3] = L->sub; put16(r + 4, L->exid); break;      /* GET_DEVICE_TYPE */
    case 0x13: r[1] = 8; for (int i = 0; i < 4; i++) r[2 + 2 * i] = (uint8_t)L->wserial[i]; break; /* SERIAL */
    case 0x12: r[1] = 4; memcpy(r + 2, "E1.3", 4); break;                                    /* FIRMWARE */
    case 0x0B: r[1] = 1; r[2] = L->status; break;                                           /* GET_STATUS */
    case 0x0A: {                                                                            /* SET_STATUS */
        int s = len > 2 && m[1] == 3 ? m[2] : m[1];
        if (s == ON && L->status != ON) {
            if (delayed(L) && L->cfg[51]) { L->status = WAIT; L->wait_until = tn + 60L * L->cfg[51]; }
            else session_begin(L, tn);
        } else if (s == OFF) session_end(L, OFF);
        else if (s == WAIT) { /* start by time waits for the cycle start; otherwise for a SET_STATUS ON */
            long cs = (long)get32(L->cfg + 7) - tzoff(tn) - L->clk_adj;
            session_end(L, WAIT);
            if (L->cfg[24] == 0 && cs > tn) L->wait_until = cs;
        }
        r[1] = 1; r[2] = L->status; break;
    }
    case 0x17: paged(d, L->adj, TYPES[L->t].adj, m[1], m[2]); break;                       /* GET_ADJUST */
    case 0x18: store(L->adj, TYPES[L->t].adj, m, len); break;                               /* WRT_ADJUST */
    case 0x15: paged(d, L->cfg, L->csz, m[1], m[2]); break;                                 /* GET_CONFIG */
    case 0x16: store(L->cfg, L->csz, m, len); break;                                        /* WRT_CONFIG */
    case 0x04: r[1] = 4; put32(r + 2, devtime(L, tn)); break;                               /* TIME_GET */
    case 0x05: if (len >= 5) L->clk_adj = (long)get32(m + 1) - tn - tzoff(tn); break;       /* TIME_SET */
    case 0x06: { double v[4]; measure(L, tn, v, L->last); L->nmeas++; break; }              /* LET_MEASURE_ONCE */
    case 0x09:                                                                              /* GET_MEASURE_LAST */
        r[1] = 2 * nch(L) + 4;
        for (int i = 0; i < nch(L); i++) put16(r + 2 + 2 * i, L->last[i]);
        put32(r + 2 + 2 * nch(L), L->nmeas); break;
    case 0x19: paged(d, L->mft, 256, m[1], m[2]); break;                                    /* GET_MFT */
    case 0x1A: store(L->mft, 256, m, len); break;                                           /* SET_MFT */
    case 0x1B: {                                                                            /* GET_DATA */
        uint32_t a = len >= 6 ? get32(m + 1) % MEM : 0;
        int n = len >= 6 ? (m[5] > 61 ? 61 : m[5]) : 0;
        r[2] = n;
        for (int i = 0; i < n; i++) r[3 + i] = L->mem[(a + i) % MEM];
        break;
    }
    case 0x1D: session_end(L, L->status == ON ? OFF : L->status); memset(L->mem, 0xFF, MEM); break; /* RESET_DATA */
    case 0x08: session_end(L, OFF); break;                                                  /* RESET_DEVICE */
    default: break;                                                                         /* echo */
    }
    advance(L);
    d->rlen = 64;
}

/* ---- the hidapi API ---- */
int hid_init(void) { pthread_mutex_lock(&mu); setup(); pthread_mutex_unlock(&mu); return 0; }
int hid_exit(void) { return 0; }
const char *hid_version_str(void) { return "0.14.0-logger-sim"; }
void hid_darwin_set_open_exclusive(int open_exclusive) { (void)open_exclusive; }

struct hid_device_info *hid_enumerate(unsigned short vid, unsigned short pid) {
    struct hid_device_info *head = NULL, **tail = &head;
    pthread_mutex_lock(&mu);
    setup();
    for (int i = 0; i < nloggers; i++) {
        if ((vid && vid != VID) || (pid && pid != PID)) break;
        struct hid_device_info *e = calloc(1, sizeof *e);
        if (!e) break;
        e->path = loggers[i].path; e->vendor_id = VID; e->product_id = PID;
        e->serial_number = loggers[i].wserial; e->release_number = 0x0100;
        e->manufacturer_string = L"hidapi logger simulator"; e->product_string = L"USB data logger (simulated)";
        e->usage_page = 0xFF00; e->usage = 1; e->bus_type = 1;
        *tail = e; tail = &e->next;
    }
    pthread_mutex_unlock(&mu);
    return head;
}

void hid_free_enumeration(struct hid_device_info *devs) {
    while (devs) { struct hid_device_info *n = devs->next; free(devs); devs = n; }
}

static hid_device *open_logger(Logger *L) {
    hid_device *d = calloc(1, sizeof *d);
    if (d) d->lg = L;
    return d;
}

hid_device *hid_open_path(const char *path) {
    hid_device *d = NULL;
    pthread_mutex_lock(&mu);
    setup();
    for (int i = 0; i < nloggers && !d; i++) if (path && !strcmp(path, loggers[i].path)) d = open_logger(&loggers[i]);
    if (!d) seterr("hid_open_path: no such simulated device");
    pthread_mutex_unlock(&mu);
    return d;
}

hid_device *hid_open(unsigned short vid, unsigned short pid, const wchar_t *serial) {
    hid_device *d = NULL;
    pthread_mutex_lock(&mu);
    setup();
    for (int i = 0; i < nloggers && !d && vid == VID && pid == PID; i++)
        if (!serial || !wcscmp(serial, loggers[i].wserial)) d = open_logger(&loggers[i]);
    if (!d) seterr("hid_open: no such simulated device");
    pthread_mutex_unlock(&mu);
    return d;
}

void hid_close(hid_device *d) { free(d); }

/* data[0] is the report id (hid4java puts the command there too); the request follows it. */
int hid_write(hid_device *d, const unsigned char *data, size_t length) {
    if (!d || !data || length < 2) { seterr("hid_write: bad arguments"); return -1; }
    uint8_t m[65] = {0};
    int n = length - 1 > 64 ? 64 : (int)length - 1;
    memcpy(m, data + 1, n);
    pthread_mutex_lock(&mu);
    handle(d, m, n);
    pthread_mutex_unlock(&mu);
    return (int)length;
}

int hid_read_timeout(hid_device *d, unsigned char *data, size_t length, int ms) {
    if (!d || !data) { seterr("hid_read: bad arguments"); return -1; }
    for (int waited = 0;; waited += 10) {
        pthread_mutex_lock(&mu);
        int n = d->rlen < (int)length ? d->rlen : (int)length;
        if (d->rlen) { memcpy(data, d->reply, n); d->rlen = 0; }
        pthread_mutex_unlock(&mu);
        if (n || d->nonblock || (ms >= 0 && waited >= ms)) return n;
        struct timespec ts = {0, 10000000};
        nanosleep(&ts, NULL);
    }
}

int hid_read(hid_device *d, unsigned char *data, size_t length) { return hid_read_timeout(d, data, length, d && d->nonblock ? 0 : -1); }
int hid_set_nonblocking(hid_device *d, int nonblock) { if (!d) return -1; d->nonblock = nonblock; return 0; }

static int wstr(wchar_t *s, size_t max, const wchar_t *v) {
    if (!s || !max) return -1;
    wcsncpy(s, v, max - 1);
    s[max - 1] = 0;
    return 0;
}
int hid_get_manufacturer_string(hid_device *d, wchar_t *s, size_t max) { (void)d; return wstr(s, max, L"hidapi logger simulator"); }
int hid_get_product_string(hid_device *d, wchar_t *s, size_t max) { (void)d; return wstr(s, max, L"USB data logger (simulated)"); }
int hid_get_serial_number_string(hid_device *d, wchar_t *s, size_t max) { return d ? wstr(s, max, d->lg->wserial) : -1; }
int hid_get_indexed_string(hid_device *d, int i, wchar_t *s, size_t max) {
    (void)d; (void)i; (void)s; (void)max; seterr("hid_get_indexed_string: not supported"); return -1;
}
int hid_get_feature_report(hid_device *d, unsigned char *data, size_t length) {
    (void)d; (void)data; (void)length; seterr("the logger has no feature reports"); return -1;
}
int hid_send_feature_report(hid_device *d, const unsigned char *data, size_t length) {
    (void)d; (void)data; (void)length; seterr("the logger has no feature reports"); return -1;
}
/* Vendor page 0xFF00: one 64-byte input and one 64-byte output report, no report ids. */
int hid_get_report_descriptor(hid_device *d, unsigned char *buf, size_t size) {
    static const uint8_t desc[] = {0x06, 0x00, 0xFF, 0x09, 0x01, 0xA1, 0x01, 0x15, 0x00, 0x26, 0xFF, 0x00,
                                   0x75, 0x08, 0x95, 0x40, 0x09, 0x01, 0x81, 0x02, 0x95, 0x40, 0x09, 0x01,
                                   0x91, 0x02, 0xC0};
    if (!d || !buf) return -1;
    size_t n = size < sizeof desc ? size : sizeof desc;
    memcpy(buf, desc, n);
    return (int)n;
}
const wchar_t *hid_error(hid_device *d) { (void)d; return err[0] ? err : NULL; }
