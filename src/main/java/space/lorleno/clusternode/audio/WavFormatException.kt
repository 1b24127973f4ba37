package space.lorleno.clusternode.audio

/** Thrown when WAV bytes can't be decoded. */
class WavFormatException(message: String) : IllegalArgumentException(message)
