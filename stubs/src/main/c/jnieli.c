/*
 * Stand-in for the desktop single-login service (ELI) behind the toolkit's
 * com.solrator.toolkit.credentials.JNIELI: the native library "jnieli". The desktop login it
 * stands for is the file "eli.session" beside the toolkit's ini file, written when the user logs
 * in to the desktop, one "key=value" a line:
 *   profile=<full path of the user's token identity (.tkn)>
 *   password=<the token password>
 *   online=<1 when the user works online, else 0>
 * Without that file nobody is logged in, which an application sees as a cancelled login. It hands
 * out token identities only (file-based profiles need the desktop's profile keys), and it has no
 * password dialog, so a password change is cancelled.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_solrator_toolkit_credentials_JNIELI_##name

static void fail(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
	jbyteArray a = (*env)->NewByteArray(env, strlen(s));
	(*env)->SetByteArrayRegion(env, a, 0, strlen(s), (const jbyte *) s);
	return a;
}

JNIEXPORT jobject JNICALL FN(nativeLogin)(JNIEnv *env, jclass cls, jstring app, jstring ini, jlongArray session)
{
	const char *iniPath = (*env)->GetStringUTFChars(env, ini, NULL);
	const char *slash = strrchr(iniPath, '/');
	char path[4096], line[4096], profile[4096] = "", password[1024] = "";
	int online = 0, found = 0;
	FILE *f;
	jclass info;
	jobject result;
	jlong handle;
	snprintf(path, sizeof path, "%.*s%seli.session", slash ? (int) (slash - iniPath) : 0, iniPath, slash ? "/" : "");
	(*env)->ReleaseStringUTFChars(env, ini, iniPath);
	if ((f = fopen(path, "r")) == NULL) {
		fail(env, "com/solrator/toolkit/exceptions/UserCancelledException", "Nobody is logged in to the desktop");
		return NULL;
	}
	while (fgets(line, sizeof line, f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, "profile=", 8) == 0) {
			snprintf(profile, sizeof profile, "%s", line + 8);
			found = 1;
		} else if (strncmp(line, "password=", 9) == 0) {
			snprintf(password, sizeof password, "%s", line + 9);
		} else if (strncmp(line, "online=", 7) == 0) {
			online = atoi(line + 7);
		}
	}
	fclose(f);
	if (!found || strlen(profile) < 4 || strcmp(profile + strlen(profile) - 4, ".tkn") != 0) {
		fail(env, "com/solrator/toolkit/exceptions/UserFatalException",
				"The desktop login holds no token identity (.tkn profile)");
		return NULL;
	}
	info = (*env)->FindClass(env, "com/solrator/toolkit/credentials/ELIInformation");
	result = (*env)->NewObject(env, info, (*env)->GetMethodID(env, info, "<init>",
			"(ZZZLjava/lang/String;Ljava/lang/String;[B[B[B[B[B)V"), JNI_FALSE, JNI_FALSE,
			online ? JNI_TRUE : JNI_FALSE, NULL, (*env)->NewStringUTF(env, profile), NULL, bytes(env, password),
			NULL, NULL, NULL);
	memset(password, 0, sizeof password);
	handle = (jlong) (intptr_t) strdup(path);
	(*env)->SetLongArrayRegion(env, session, 0, 1, &handle);
	return result;
}

JNIEXPORT void JNICALL FN(nativeLogout)(JNIEnv *env, jclass cls, jlong session)
{
	free((char *) (intptr_t) session);
}

JNIEXPORT void JNICALL FN(nativeChangePassword)(JNIEnv *env, jclass cls, jlong session)
{
	fail(env, "com/solrator/toolkit/exceptions/UserCancelledException", "No password dialog on this desktop");
}
