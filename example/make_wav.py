"""Writes the example host's media: a short mono 16-bit 8 kHz WAV with a 440 Hz tone."""
import math
import struct
import sys
import wave

path = sys.argv[1] if len(sys.argv) > 1 else "target/example.wav"
seconds = float(sys.argv[2]) if len(sys.argv) > 2 else 2.0
rate = 8000
with wave.open(path, "wb") as out:
    out.setnchannels(1)
    out.setsampwidth(2)
    out.setframerate(rate)
    out.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                             for i in range(int(rate * seconds))))
