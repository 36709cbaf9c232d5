/*
 * An extension getter rebuilds each JNI event variant as its common counterpart, wrapping raw
 * codes in the common typed wrappers and copying other fields unchanged.
 */
package fr.zalsaro.mpv.utils

import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.jni.MpvJni

// Maps a JNI-level event onto the platform-independent Mpv event model.
internal val MpvJni.Event.commonValue: Mpv.Event
    get() = when (val jniEvent = this) {
        is MpvJni.Event.EndFile -> {
            // Reason and error arrive as raw values from JNI and are wrapped here in the common
            // typed classes.
            val reason = Mpv.EndFileReason(jniEvent.reason)
            val error = Mpv.Error(jniEvent.error)
            Mpv.Event.EndFile(reason, error, jniEvent.playlistEntryId, jniEvent.playlistInsertId)
        }
        is MpvJni.Event.Log -> Mpv.Event.Log(
            Mpv.LogLevel(
                jniEvent.level
            ), jniEvent.prefix, jniEvent.text
        )
        is MpvJni.Event.PropertyChange -> {
            val name = jniEvent.propertyName
            // This when has no else branch, so a new MpvJni.Property variant breaks compilation
            // until it gets a branch here.
            val value: Mpv.Property = when (val v = jniEvent.value) {
                // None is matched without is, as a single object, while the other variants each
                // carry a value that is copied across.
                MpvJni.Property.None -> Mpv.Property.None
                is MpvJni.Property.Double -> Mpv.Property.Double(v.value)
                is MpvJni.Property.Flag -> Mpv.Property.Flag(v.value)
                is MpvJni.Property.Int64 -> Mpv.Property.Int64(v.value)
                is MpvJni.Property.OsdString -> Mpv.Property.OsdString(
                    v.value
                )
                is MpvJni.Property.String -> Mpv.Property.String(
                    v.value
                )
            }
            Mpv.Event.PropertyChange(name, value)
        }
        is MpvJni.Event.StartFile -> Mpv.Event.StartFile(jniEvent.playlistEntryId)
        is MpvJni.Event.Unknown -> Mpv.Event.Unknown(
            Mpv.EventId(
                jniEvent.id
            )
        )
    }
