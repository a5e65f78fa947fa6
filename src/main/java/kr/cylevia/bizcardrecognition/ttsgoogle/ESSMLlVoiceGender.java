/*
 * Maps a voice gender name to its constant by exact, case-sensitive comparison with each
 * constant's name, in declaration order; a string matching none of the first four yields NONE.
 */
package kr.cylevia.bizcardrecognition.ttsgoogle;

public enum ESSMLlVoiceGender {
    SSML_VOICE_GENDER_UNSPECIFIED,
    MALE,
    FEMALE,
    NEUTRAL,
    NONE;

    /**
     * For example "FEMALE" returns FEMALE, but "female" or "" returns NONE; a null argument throws
     * NullPointerException at the first compareTo.
     */
    public static ESSMLlVoiceGender convert(String ssmlVoiceGender) {
        ESSMLlVoiceGender eSSMLlVoiceGender = SSML_VOICE_GENDER_UNSPECIFIED;
        if (ssmlVoiceGender.compareTo(String.valueOf(eSSMLlVoiceGender)) == 0){
            return eSSMLlVoiceGender;
        }
        eSSMLlVoiceGender = MALE;
        if (ssmlVoiceGender.compareTo(String.valueOf(eSSMLlVoiceGender)) == 0){
            return eSSMLlVoiceGender;
        }
        eSSMLlVoiceGender = FEMALE;
        if (ssmlVoiceGender.compareTo(String.valueOf(eSSMLlVoiceGender)) == 0){
            return eSSMLlVoiceGender;
        }
        eSSMLlVoiceGender = NEUTRAL;
        if (ssmlVoiceGender.compareTo(String.valueOf(eSSMLlVoiceGender)) == 0){
            return eSSMLlVoiceGender;
        }
        return NONE;
    }


}
