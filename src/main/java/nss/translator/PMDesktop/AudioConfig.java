/*
 * Holds an audio format: format code, sample rate, bits per sample and channel count.
 */
package nss.translator.PMDesktop;

public class AudioConfig {
  int Format;
  int SamplesPerSec;
  int BitsPerSample;
  int Channels;
}
