/*
 * The agent's JNI library: the message digests of com.jalvelio.security.openssl.OpensslDigest, computed by OpenSSL.
 * Built by the pom into the install directory, where Native loads it from.
 */
#include <jni.h>
#include <openssl/evp.h>

#define FUNCTION(name) Java_com_jalvelio_security_openssl_OpensslDigest_##name

JNIEXPORT jlong JNICALL FUNCTION(init)(JNIEnv *env, jclass cls, jstring algorithm)
{
    const char *name = (*env)->GetStringUTFChars(env, algorithm, NULL);
    const EVP_MD *md = EVP_get_digestbyname(name);
    EVP_MD_CTX *context = EVP_MD_CTX_new();

    (*env)->ReleaseStringUTFChars(env, algorithm, name);

    if (md == NULL || context == NULL || !EVP_DigestInit_ex(context, md, NULL))
    {
        EVP_MD_CTX_free(context);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "digest init failed");
        return 0;
    }

    return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL FUNCTION(update)(JNIEnv *env, jclass cls, jlong context, jbyteArray input, jint offset, jint len)
{
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, input, NULL);

    EVP_DigestUpdate((EVP_MD_CTX *) (intptr_t) context, bytes + offset, len);
    (*env)->ReleasePrimitiveArrayCritical(env, input, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL FUNCTION(digest)(JNIEnv *env, jclass cls, jlong context, jbyteArray output)
{
    unsigned char result[EVP_MAX_MD_SIZE];
    unsigned int length = 0;

    EVP_DigestFinal_ex((EVP_MD_CTX *) (intptr_t) context, result, &length);
    (*env)->SetByteArrayRegion(env, output, 0, length, (jbyte *) result);
}

JNIEXPORT jlong JNICALL FUNCTION(copy)(JNIEnv *env, jclass cls, jlong context)
{
    EVP_MD_CTX *copy = EVP_MD_CTX_new();

    EVP_MD_CTX_copy_ex(copy, (EVP_MD_CTX *) (intptr_t) context);

    return (jlong) (intptr_t) copy;
}

JNIEXPORT void JNICALL FUNCTION(free)(JNIEnv *env, jclass cls, jlong context)
{
    EVP_MD_CTX_free((EVP_MD_CTX *) (intptr_t) context);
}
