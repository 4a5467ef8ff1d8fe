/*
 * LuaState._unzip(zip, dst): extracts a ZIP archive into a folder (stored and deflated entries,
 * through zlib). An entry whose path would leave the folder, or any read/write failure, throws
 * java.io.IOException.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#include <zlib.h>

#define CHUNK 65536

typedef struct Zip {
    FILE *f;
    char err[512];
} Zip;

static unsigned get16(const unsigned char *p) {
    return (unsigned)p[0] | ((unsigned)p[1] << 8);
}

static unsigned long get32(const unsigned char *p) {
    return (unsigned long)p[0] | ((unsigned long)p[1] << 8) | ((unsigned long)p[2] << 16)
            | ((unsigned long)p[3] << 24);
}

static int fail(Zip *z, const char *fmt, const char *arg) {
    snprintf(z->err, sizeof z->err, fmt, arg);
    return -1;
}

static int read_at(Zip *z, long off, void *buf, size_t n) {
    if (fseek(z->f, off, SEEK_SET) != 0 || fread(buf, 1, n, z->f) != n) return fail(z, "%s", "truncated zip file");
    return 0;
}

/* mkdir -p for the folders of path; with whole set, path itself is a folder too. */
static int make_dirs(Zip *z, char *path, int whole) {
    size_t len = strlen(path);
    for (size_t i = 1; i <= len; i++) {
        if (path[i] == '/' || (whole && path[i] == 0)) {
            char c = path[i];
            path[i] = 0;
            if (mkdir(path, 0755) != 0 && errno != EEXIST) {
                int r = fail(z, "cannot create folder %s", path);
                path[i] = c;
                return r;
            }
            path[i] = c;
        }
    }
    return 0;
}

/* A name is safe when it is relative and no part of it is "..". */
static int safe_name(const char *name) {
    if (name[0] == '/' || name[0] == '\\') return 0;
    const char *p = name;
    while (*p) {
        const char *e = p;
        while (*e && *e != '/' && *e != '\\') e++;
        if (e - p == 2 && p[0] == '.' && p[1] == '.') return 0;
        p = *e ? e + 1 : e;
    }
    return 1;
}

static int extract(Zip *z, long dataOff, unsigned method, unsigned long csize, unsigned long usize,
        unsigned long crc, const char *out) {
    FILE *o = fopen(out, "wb");
    if (o == NULL) return fail(z, "cannot write %s", out);
    unsigned char *in = malloc(CHUNK), *buf = malloc(CHUNK);
    int r = 0;
    unsigned long sum = crc32(0L, Z_NULL, 0), total = 0;
    z_stream s;
    memset(&s, 0, sizeof s);
    if (in == NULL || buf == NULL || fseek(z->f, dataOff, SEEK_SET) != 0) {
        r = fail(z, "cannot read entry %s", out);
    } else if (method == 0) {
        unsigned long left = csize;
        while (left > 0 && r == 0) {
            size_t n = left < CHUNK ? (size_t)left : CHUNK;
            if (fread(in, 1, n, z->f) != n) r = fail(z, "truncated entry %s", out);
            else if (fwrite(in, 1, n, o) != n) r = fail(z, "cannot write %s", out);
            sum = crc32(sum, in, (uInt)n);
            total += n;
            left -= n;
        }
    } else if (method == 8) {
        if (inflateInit2(&s, -MAX_WBITS) != Z_OK) {
            r = fail(z, "inflate failed on %s", out);
        } else {
            unsigned long left = csize;
            int zr = Z_OK;
            while (zr != Z_STREAM_END && r == 0) {
                if (s.avail_in == 0) {
                    size_t n = left < CHUNK ? (size_t)left : CHUNK;
                    if (n == 0) {
                        r = fail(z, "truncated entry %s", out);
                        break;
                    }
                    if (fread(in, 1, n, z->f) != n) {
                        r = fail(z, "truncated entry %s", out);
                        break;
                    }
                    left -= n;
                    s.next_in = in;
                    s.avail_in = (uInt)n;
                }
                s.next_out = buf;
                s.avail_out = CHUNK;
                zr = inflate(&s, Z_NO_FLUSH);
                if (zr != Z_OK && zr != Z_STREAM_END) {
                    r = fail(z, "corrupt entry %s", out);
                    break;
                }
                size_t have = CHUNK - s.avail_out;
                if (have && fwrite(buf, 1, have, o) != have) r = fail(z, "cannot write %s", out);
                sum = crc32(sum, buf, (uInt)have);
                total += have;
            }
            inflateEnd(&s);
        }
    } else {
        r = fail(z, "unsupported compression method in %s", out);
    }
    if (r == 0 && (total != usize || sum != crc)) r = fail(z, "bad checksum in %s", out);
    free(in);
    free(buf);
    if (fclose(o) != 0 && r == 0) r = fail(z, "cannot write %s", out);
    return r;
}

static int unzip(Zip *z, const char *dst) {
    unsigned char tail[65557], cd[46], lh[30];
    if (fseek(z->f, 0, SEEK_END) != 0) return fail(z, "%s", "cannot read zip file");
    long size = ftell(z->f);
    long tailLen = size < (long)sizeof tail ? size : (long)sizeof tail;
    if (tailLen < 22 || read_at(z, size - tailLen, tail, (size_t)tailLen) != 0) return fail(z, "%s", "not a zip file");
    long eocd = -1;
    for (long i = tailLen - 22; i >= 0; i--) {
        if (get32(tail + i) == 0x06054b50UL) {
            eocd = i;
            break;
        }
    }
    if (eocd < 0) return fail(z, "%s", "not a zip file");
    unsigned entries = get16(tail + eocd + 10);
    unsigned long cdOff = get32(tail + eocd + 16);
    if (entries == 0xFFFF || cdOff == 0xFFFFFFFFUL) return fail(z, "%s", "zip64 archives are not supported");

    size_t dstLen = strlen(dst);
    char *root = malloc(dstLen + 2);
    if (root == NULL) return fail(z, "%s", "out of memory");
    memcpy(root, dst, dstLen + 1);
    while (dstLen > 1 && root[dstLen - 1] == '/') root[--dstLen] = 0;
    int r = make_dirs(z, root, 1);

    long pos = (long)cdOff;
    for (unsigned e = 0; e < entries && r == 0; e++) {
        if (read_at(z, pos, cd, sizeof cd) != 0 || get32(cd) != 0x02014b50UL) {
            r = fail(z, "%s", "bad central directory");
            break;
        }
        unsigned flags = get16(cd + 8), method = get16(cd + 10);
        unsigned long crc = get32(cd + 16), csize = get32(cd + 20), usize = get32(cd + 24);
        unsigned nameLen = get16(cd + 28), extraLen = get16(cd + 30), commentLen = get16(cd + 32);
        unsigned long localOff = get32(cd + 42);
        char *name = malloc(nameLen + 1);
        char *out = malloc(dstLen + nameLen + 2);
        if (name == NULL || out == NULL) {
            r = fail(z, "%s", "out of memory");
        } else if (read_at(z, pos + 46, name, nameLen) == 0) {
            name[nameLen] = 0;
            if (nameLen == 0 || !safe_name(name)) {
                r = fail(z, "Zip entry is outside of the target folder: %s", name);
            } else if (flags & 1) {
                r = fail(z, "encrypted entry %s", name);
            } else {
                snprintf(out, dstLen + nameLen + 2, "%s/%s", root, name);
                if (name[nameLen - 1] == '/') {
                    r = make_dirs(z, out, 0);
                } else if ((r = make_dirs(z, out, 0)) == 0 && read_at(z, (long)localOff, lh, sizeof lh) == 0) {
                    if (get32(lh) != 0x04034b50UL) {
                        r = fail(z, "bad local header for %s", name);
                    } else {
                        long dataOff = (long)localOff + 30 + get16(lh + 26) + get16(lh + 28);
                        r = extract(z, dataOff, method, csize, usize, crc, out);
                    }
                } else if (r == 0) {
                    r = -1;
                }
            }
        } else {
            r = -1;
        }
        free(name);
        free(out);
        pos += 46 + nameLen + extraLen + commentLen;
    }
    free(root);
    return r;
}

JNIEXPORT void JNICALL Java_com_hp_eos_luajava_LuaState__1unzip(JNIEnv *env, jclass cls, jstring zip, jstring dst) {
    (void)cls;
    jclass ioe = (*env)->FindClass(env, "java/io/IOException");
    if (zip == NULL || dst == NULL) {
        (*env)->ThrowNew(env, ioe, "zip and destination are required");
        return;
    }
    const char *zipPath = (*env)->GetStringUTFChars(env, zip, NULL);
    const char *dstPath = (*env)->GetStringUTFChars(env, dst, NULL);
    Zip z;
    memset(&z, 0, sizeof z);
    z.f = fopen(zipPath, "rb");
    int r;
    if (z.f == NULL) {
        r = fail(&z, "cannot open %s", zipPath);
    } else {
        r = unzip(&z, dstPath);
        fclose(z.f);
    }
    (*env)->ReleaseStringUTFChars(env, zip, zipPath);
    (*env)->ReleaseStringUTFChars(env, dst, dstPath);
    if (r != 0) (*env)->ThrowNew(env, ioe, z.err);
}
