/* Stand-in for the app's native mp3 encoder (com.norvivex.mp3.encode): raw PCM (44100 Hz, stereo, 16-bit little-endian, headerless) to MP3 with LAME. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <lame/lame.h>

#define RATE 44100
#define CHANNELS 2
#define FRAMES 8192

static void throw_runtime(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* Encodes the PCM file at in_path into an MP3 at out_path; returns NULL or an error message. */
static const char *encode_file(const char *in_path, const char *out_path)
{
	const size_t raw_size = FRAMES * CHANNELS * 2, mp3_size = FRAMES * 5 / 4 + 7200;
	unsigned char *raw, *mp3;
	short *pcm;
	const char *error = NULL;
	FILE *in, *out;
	lame_global_flags *gf = NULL;
	size_t got;
	int n;

	in = fopen(in_path, "rb");
	if (in == NULL)
		return "cannot open the PCM file";
	out = fopen(out_path, "w+b");
	if (out == NULL) {
		fclose(in);
		return "cannot create the MP3 file";
	}
	raw = malloc(raw_size);
	pcm = malloc(FRAMES * CHANNELS * sizeof(short));
	mp3 = malloc(mp3_size);
	if (raw == NULL || pcm == NULL || mp3 == NULL) {
		error = "out of memory";
		goto done;
	}
	gf = lame_init();
	if (gf == NULL) {
		error = "lame_init failed";
		goto done;
	}
	lame_set_in_samplerate(gf, RATE);
	lame_set_num_channels(gf, CHANNELS);
	lame_set_mode(gf, JOINT_STEREO);
	lame_set_quality(gf, 5);
	if (lame_init_params(gf) < 0) {
		error = "lame_init_params failed";
		goto done;
	}
	while ((got = fread(raw, 1, raw_size, in)) > 0) {
		int frames = (int)(got / (CHANNELS * 2));
		int i;
		for (i = 0; i < frames * CHANNELS; i++)
			pcm[i] = (short)(raw[2 * i] | (raw[2 * i + 1] << 8));
		n = lame_encode_buffer_interleaved(gf, pcm, frames, mp3, (int)mp3_size);
		if (n < 0) {
			error = "lame_encode_buffer_interleaved failed";
			goto done;
		}
		if (n > 0 && fwrite(mp3, 1, n, out) != (size_t)n) {
			error = "cannot write the MP3 file";
			goto done;
		}
	}
	if (ferror(in)) {
		error = "cannot read the PCM file";
		goto done;
	}
	n = lame_encode_flush(gf, mp3, (int)mp3_size);
	if (n < 0) {
		error = "lame_encode_flush failed";
		goto done;
	}
	if (n > 0 && fwrite(mp3, 1, n, out) != (size_t)n) {
		error = "cannot write the MP3 file";
		goto done;
	}
	/* fills in the Info tag frame that LAME reserved at the start */
	lame_mp3_tags_fid(gf, out);
done:
	if (gf != NULL)
		lame_close(gf);
	free(raw);
	free(pcm);
	free(mp3);
	fclose(in);
	if (fclose(out) != 0 && error == NULL)
		error = "cannot write the MP3 file";
	if (error != NULL)
		remove(out_path);
	return error;
}

JNIEXPORT void JNICALL Java_com_norvivex_mp3_encode_encode(JNIEnv *env, jobject self, jstring wavPath, jstring mp3Path)
{
	const char *in_path, *out_path, *error;

	if (wavPath == NULL || mp3Path == NULL) {
		throw_runtime(env, "encode: null path");
		return;
	}
	in_path = (*env)->GetStringUTFChars(env, wavPath, NULL);
	if (in_path == NULL)
		return;
	out_path = (*env)->GetStringUTFChars(env, mp3Path, NULL);
	if (out_path == NULL) {
		(*env)->ReleaseStringUTFChars(env, wavPath, in_path);
		return;
	}
	error = encode_file(in_path, out_path);
	(*env)->ReleaseStringUTFChars(env, wavPath, in_path);
	(*env)->ReleaseStringUTFChars(env, mp3Path, out_path);
	if (error != NULL)
		throw_runtime(env, error);
}

JNIEXPORT jstring JNICALL Java_com_norvivex_mp3_encode_getLameVesion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, get_lame_version());
}
