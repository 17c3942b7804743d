// JNI side of com.example.soundtouchdemo.NativeSoundTouch: keeps the tempo and pitch for the life of
// the process and passes 16-bit mono PCM through the SoundTouch library (float samples on Debian).
#include <jni.h>
#include <vector>
#include <soundtouch/SoundTouch.h>

static float tempoChange = 0;
static float pitchSemiTones = 0;

extern "C" {

JNIEXPORT void JNICALL Java_com_example_soundtouchdemo_NativeSoundTouch_setTempoChange(JNIEnv *, jobject, jfloat percent)
{
	tempoChange = percent;
}

JNIEXPORT void JNICALL Java_com_example_soundtouchdemo_NativeSoundTouch_setPitchSemiTones(JNIEnv *, jobject, jfloat semitones)
{
	pitchSemiTones = semitones;
}

JNIEXPORT jbyteArray JNICALL Java_com_example_soundtouchdemo_NativeSoundTouch_process(JNIEnv *env, jobject, jbyteArray pcm, jint sampleRate)
{
	soundtouch::SoundTouch st;
	st.setChannels(1);
	st.setSampleRate(sampleRate);
	st.setTempoChange(tempoChange);
	st.setPitchSemiTones(pitchSemiTones);
	// 16-bit little-endian samples, the byte order of both x86 and Arm
	std::vector<short> in(env->GetArrayLength(pcm) / 2);
	env->GetByteArrayRegion(pcm, 0, in.size() * 2, (jbyte *)in.data());
	std::vector<float> samples(in.begin(), in.end());
	for (float &s : samples) s /= 32768.0f;
	st.putSamples(samples.data(), samples.size());
	st.flush();
	std::vector<short> out;
	float buf[4096];
	for (unsigned got; (got = st.receiveSamples(buf, 4096)) > 0;)
		for (unsigned i = 0; i < got; i++)
			out.push_back(buf[i] > 1 ? 32767 : buf[i] < -1 ? -32768 : (short)(buf[i] * 32767));
	jbyteArray result = env->NewByteArray(out.size() * 2);
	env->SetByteArrayRegion(result, 0, out.size() * 2, (jbyte *)out.data());
	return result;
}

}
