/*
 * Stand-in for the native proxy core libcore-jni.so (Rust, not to be had here). It implements the
 * five natives of com.core.x_tunnel.core.Core and nothing more:
 * - nativeCoreInit records the home directory;
 * - nativeLoadConfig / nativeReloadConfig read external-controller and secret from config.yaml and
 *   return an error text when the file can't be read, else null (reload reads the last loaded
 *   file, or home/config.yaml);
 * - nativeStartTun reads the TUN descriptor on a thread of its own, counting the bytes read as
 *   uploadTotal (it answers nothing, so downloadTotal stays 0), and serves GET /connections on the
 *   external-controller port, on loopback only, with a Bearer check when a secret is set;
 * - nativeStopTun stops the reader and the server and closes the descriptor it was handed.
 * It proxies no traffic and calls none of the TunInterface callbacks.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char home[4096];
static char last_config[4096];
static char controller[256];
static char secret[256];

static atomic_int running;
static atomic_llong upload_total;
static int tun_fd = -1;
static int listen_fd = -1;
static pthread_t reader_thread, server_thread;

/* Trims blanks, a trailing comment and surrounding quotes, in place. */
static char *clean(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *hash = strstr(s, " #");
    if (hash) *hash = 0;
    size_t n = strlen(s);
    while (n && strchr(" \t\r\n", s[n - 1])) s[--n] = 0;
    if (n >= 2 && (s[0] == '"' || s[0] == '\'') && s[n - 1] == s[0]) {
        s[n - 1] = 0;
        s++;
    }
    return s;
}

/* Reads the two top-level keys the stand-in needs; returns an error text or NULL. */
static const char *load(const char *path) {
    static __thread char error[4200];
    FILE *f = fopen(path, "r");
    if (!f) {
        snprintf(error, sizeof error, "open %s: %s", path, strerror(errno));
        return error;
    }
    char ctl[256] = "", sec[256] = "", line[1024];
    while (fgets(line, sizeof line, f)) {
        char *colon = strchr(line, ':');
        if (line[0] == ' ' || line[0] == '\t' || line[0] == '#' || !colon) continue;
        *colon = 0;
        char *key = clean(line), *value = clean(colon + 1);
        if (strcmp(key, "external-controller") == 0) snprintf(ctl, sizeof ctl, "%s", value);
        if (strcmp(key, "secret") == 0) snprintf(sec, sizeof sec, "%s", value);
    }
    fclose(f);
    pthread_mutex_lock(&lock);
    snprintf(last_config, sizeof last_config, "%s", path);
    snprintf(controller, sizeof controller, "%s", ctl);
    snprintf(secret, sizeof secret, "%s", sec);
    pthread_mutex_unlock(&lock);
    return NULL;
}

static jstring result(JNIEnv *env, const char *error) {
    return error ? (*env)->NewStringUTF(env, error) : NULL;
}

static void *read_tun(void *unused) {
    char buf[65536];
    while (running) {
        struct pollfd p = {tun_fd, POLLIN, 0};
        if (poll(&p, 1, 100) > 0) {
            ssize_t n = read(tun_fd, buf, sizeof buf);
            if (n > 0) {
                upload_total += n;
                continue;
            }
        }
        usleep(20000);
    }
    return NULL;
}

static void answer(int client) {
    char req[8192] = "";
    size_t len = 0;
    struct timeval timeout = {2, 0};
    setsockopt(client, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    while (len < sizeof req - 1 && !strstr(req, "\r\n\r\n")) {
        ssize_t n = recv(client, req + len, sizeof req - 1 - len, 0);
        if (n <= 0) break;
        len += n;
        req[len] = 0;
    }
    req[len] = 0;

    char expected[300] = "";
    pthread_mutex_lock(&lock);
    if (secret[0]) snprintf(expected, sizeof expected, "Bearer %s", secret);
    pthread_mutex_unlock(&lock);

    int authorized = !expected[0];
    for (char *line = strstr(req, "\r\n"); line && !authorized; line = strstr(line + 2, "\r\n")) {
        if (strncasecmp(line + 2, "Authorization:", 14) == 0) {
            char value[300];
            snprintf(value, sizeof value, "%.*s", (int) strcspn(line + 16, "\r\n"), line + 16);
            authorized = strcmp(clean(value), expected) == 0;
        }
    }

    char body[128];
    const char *status;
    if (strncmp(req, "GET /connections", 16) != 0 || !strchr(" ?", req[16])) {
        status = "404 Not Found";
        snprintf(body, sizeof body, "{\"message\":\"Not Found\"}");
    } else if (!authorized) {
        status = "401 Unauthorized";
        snprintf(body, sizeof body, "{\"message\":\"Unauthorized\"}");
    } else {
        status = "200 OK";
        snprintf(body, sizeof body, "{\"uploadTotal\":%lld,\"downloadTotal\":0}", (long long) upload_total);
    }
    char head[256];
    int n = snprintf(head, sizeof head,
                     "HTTP/1.1 %s\r\nContent-Type: application/json\r\nContent-Length: %zu\r\n"
                     "Connection: close\r\n\r\n", status, strlen(body));
    send(client, head, n, MSG_NOSIGNAL);
    send(client, body, strlen(body), MSG_NOSIGNAL);
}

static void *serve(void *unused) {
    while (running) {
        struct pollfd p = {listen_fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        int client = accept(listen_fd, NULL, NULL);
        if (client < 0) continue;
        answer(client);
        close(client);
    }
    return NULL;
}

static void stop_tun(void) {
    if (!running) return;
    running = 0;
    pthread_join(reader_thread, NULL);
    pthread_join(server_thread, NULL);
    close(listen_fd);
    close(tun_fd);
    listen_fd = tun_fd = -1;
}

JNIEXPORT void JNICALL
Java_com_core_x_1tunnel_core_Core_nativeCoreInit(JNIEnv *env, jobject thiz, jstring path, jstring version, jint sdk) {
    const char *h = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(home, sizeof home, "%s", h);
    last_config[0] = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, h);
}

JNIEXPORT jstring JNICALL
Java_com_core_x_1tunnel_core_Core_nativeLoadConfig(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char copy[4096];
    snprintf(copy, sizeof copy, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result(env, load(copy));
}

JNIEXPORT jstring JNICALL
Java_com_core_x_1tunnel_core_Core_nativeReloadConfig(JNIEnv *env, jobject thiz) {
    char path[4200];
    pthread_mutex_lock(&lock);
    if (last_config[0]) snprintf(path, sizeof path, "%s", last_config);
    else snprintf(path, sizeof path, "%s/config.yaml", home);
    pthread_mutex_unlock(&lock);
    return result(env, load(path));
}

JNIEXPORT jint JNICALL
Java_com_core_x_1tunnel_core_Core_nativeStartTun(JNIEnv *env, jobject thiz, jint fd, jobject tun,
                                                 jstring stack, jstring gateway, jstring dns) {
    if (fcntl(fd, F_GETFD) < 0) return 1;
    stop_tun();

    pthread_mutex_lock(&lock);
    const char *colon = strrchr(controller, ':');
    int port = colon ? atoi(colon + 1) : 9090;
    pthread_mutex_unlock(&lock);

    int s = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port)};
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (s < 0 || bind(s, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(s, 16) < 0) {
        if (s >= 0) close(s);
        return 2;
    }
    listen_fd = s;
    tun_fd = fd;
    upload_total = 0;
    running = 1;
    pthread_create(&reader_thread, NULL, read_tun, NULL);
    pthread_create(&server_thread, NULL, serve, NULL);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_core_x_1tunnel_core_Core_nativeStopTun(JNIEnv *env, jobject thiz) {
    stop_tun();
}
