/*
 * Defines exactly two request kinds as enum constants, PHOTOS and DICTEE.
 */
package space.lorleno.clusternode.ui

enum class Demande { PHOTOS, DICTEE }
