/* JNI glue for com.pelvetor.recorder.recorder.encoding.Lame over Debian's libmp3lame. */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *gf = NULL;

JNIEXPORT void JNICALL Java_com_pelvetor_recorder_recorder_encoding_Lame_init(JNIEnv *env, jclass cls,
	jint audiosrcrate, jint chn, jint rateout, jint kbitrate, jint encodingQuality)
{
	if (gf != NULL)
		lame_close(gf);
	gf = lame_init();
	lame_set_in_samplerate(gf, audiosrcrate);
	lame_set_num_channels(gf, chn);
	lame_set_out_samplerate(gf, rateout);
	lame_set_brate(gf, kbitrate);
	lame_set_quality(gf, encodingQuality);
	if (chn == 1)
		lame_set_mode(gf, MONO);
	lame_init_params(gf);
}

JNIEXPORT jint JNICALL Java_com_pelvetor_recorder_recorder_encoding_Lame_encode(JNIEnv *env, jclass cls,
	jbyteArray buffer_l, jint samples, jbyteArray mp3buf)
{
	jbyte *pcm = (*env)->GetByteArrayElements(env, buffer_l, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	jsize size = (*env)->GetArrayLength(env, mp3buf);
	int n = lame_encode_buffer(gf, (short *) pcm, (short *) pcm, samples, (unsigned char *) out, size);
	(*env)->ReleaseByteArrayElements(env, buffer_l, pcm, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return n;
}

JNIEXPORT jint JNICALL Java_com_pelvetor_recorder_recorder_encoding_Lame_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf)
{
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	jsize size = (*env)->GetArrayLength(env, mp3buf);
	int n = lame_encode_flush(gf, (unsigned char *) out, size);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return n;
}

JNIEXPORT void JNICALL Java_com_pelvetor_recorder_recorder_encoding_Lame_close(JNIEnv *env, jclass cls)
{
	if (gf != NULL)
		lame_close(gf);
	gf = NULL;
}
