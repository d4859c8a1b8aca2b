/*
 * libAPIRequest: the native side of com.solvevia.playerads.natives.APIRequest.
 * HTTP GET and POST through libcurl, following redirects, with an 8 s timeout.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

typedef struct {
    char *data;
    size_t size;
} Body;

static size_t append_body(char *chunk, size_t size, size_t count, void *userdata) {
    Body *body = (Body *) userdata;
    size_t length = size * count;
    char *grown = realloc(body->data, body->size + length + 1);
    if (grown == NULL) return 0;
    body->data = grown;
    memcpy(body->data + body->size, chunk, length);
    body->size += length;
    body->data[body->size] = '\0';
    return length;
}

/* Runs one request, keeping the answer's body; returns 1 on a 2xx answer. */
static int perform(JNIEnv *env, jstring jurl, int post, Body *body) {
    if (jurl == NULL) return 0;
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    if (url == NULL) return 0;
    int ok = 0;
    CURL *curl = curl_easy_init();
    if (curl != NULL) {
        long status = 0;
        curl_easy_setopt(curl, CURLOPT_URL, url);
        curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, 8000L);
        curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
        if (post) {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, "");
            curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, 0L);
        }
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, append_body);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, body);
        if (curl_easy_perform(curl) == CURLE_OK
                && curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status) == CURLE_OK) {
            ok = status >= 200 && status < 300;
        }
        curl_easy_cleanup(curl);
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return ok;
}

JNIEXPORT jstring JNICALL
Java_com_solvevia_playerads_natives_APIRequest_getRequest(JNIEnv *env, jclass clazz, jstring jurl) {
    Body body = {NULL, 0};
    int ok = perform(env, jurl, 0, &body);
    jstring result = (*env)->NewStringUTF(env, ok && body.data != NULL ? body.data : "");
    free(body.data);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_solvevia_playerads_natives_APIRequest_postRequest(JNIEnv *env, jclass clazz, jstring jurl) {
    Body body = {NULL, 0};
    int ok = perform(env, jurl, 1, &body);
    free(body.data);
    return ok ? JNI_TRUE : JNI_FALSE;
}
