/* Stand-in for the app's native mp3 decoder (com.norvivex.mp3.Decode): MP3 to raw PCM (44100 Hz, stereo, 16-bit little-endian, headerless) with mpg123. */
#include <jni.h>
#include <stdio.h>
#include <mpg123.h>

#define RATE 44100

static void throw_runtime(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

static int host_is_big_endian(void)
{
	const unsigned short one = 1;
	return *(const unsigned char *)&one == 0;
}

/* Decodes the MP3 at in_path into PCM at out_path; returns NULL or an error message. */
static const char *decode_file(const char *in_path, const char *out_path, char *message, size_t message_size)
{
	unsigned char buf[16384];
	const char *error = NULL;
	mpg123_handle *mh;
	FILE *out = NULL;
	size_t done;
	int rc;

	mpg123_init();
	mh = mpg123_new(NULL, &rc);
	if (mh == NULL)
		return "mpg123_new failed";
	/* whatever the MP3's rate and channels: 44100 Hz, stereo, signed 16-bit */
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET | MPG123_FORCE_STEREO, 0);
	mpg123_param(mh, MPG123_FORCE_RATE, RATE, 0);
	mpg123_format_none(mh);
	if (mpg123_format(mh, RATE, MPG123_STEREO, MPG123_ENC_SIGNED_16) != MPG123_OK) {
		error = "mpg123_format failed";
		goto done;
	}
	if (mpg123_open(mh, in_path) != MPG123_OK) {
		error = "cannot open the MP3 file";
		goto done;
	}
	out = fopen(out_path, "wb");
	if (out == NULL) {
		error = "cannot create the PCM file";
		goto done;
	}
	for (;;) {
		rc = mpg123_read(mh, buf, sizeof buf, &done);
		if (done > 0) {
			if (host_is_big_endian()) {
				size_t i;
				for (i = 0; i + 1 < done; i += 2) {
					unsigned char t = buf[i];
					buf[i] = buf[i + 1];
					buf[i + 1] = t;
				}
			}
			if (fwrite(buf, 1, done, out) != done) {
				error = "cannot write the PCM file";
				break;
			}
		}
		if (rc == MPG123_DONE)
			break;
		if (rc != MPG123_OK && rc != MPG123_NEW_FORMAT) {
			/* copied: the handle's message goes with the handle */
			snprintf(message, message_size, "cannot decode the MP3 file: %s", mpg123_strerror(mh));
			error = message;
			break;
		}
	}
	mpg123_close(mh);
done:
	if (out != NULL && fclose(out) != 0 && error == NULL)
		error = "cannot write the PCM file";
	if (out != NULL && error != NULL)
		remove(out_path);
	mpg123_delete(mh);
	return error;
}

JNIEXPORT jint JNICALL Java_com_norvivex_mp3_Decode_decode(JNIEnv *env, jobject self, jstring mp3Path, jstring wavPath)
{
	const char *in_path, *out_path, *error;
	char message[256];

	if (mp3Path == NULL || wavPath == NULL) {
		throw_runtime(env, "decode: null path");
		return -1;
	}
	in_path = (*env)->GetStringUTFChars(env, mp3Path, NULL);
	if (in_path == NULL)
		return -1;
	out_path = (*env)->GetStringUTFChars(env, wavPath, NULL);
	if (out_path == NULL) {
		(*env)->ReleaseStringUTFChars(env, mp3Path, in_path);
		return -1;
	}
	error = decode_file(in_path, out_path, message, sizeof message);
	(*env)->ReleaseStringUTFChars(env, mp3Path, in_path);
	(*env)->ReleaseStringUTFChars(env, wavPath, out_path);
	if (error != NULL) {
		throw_runtime(env, error);
		return -1;
	}
	return 0;
}
