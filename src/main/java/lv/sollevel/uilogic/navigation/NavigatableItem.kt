/*
 * Marker interface with no members; Screen implements it to tag navigation destinations.
 */
package lv.sollevel.uilogic.navigation

interface NavigatableItem
