/*
 * Pairs each markup kind with a regex, whose group 1 is the styled text, and its tag length.
 */
package io.fenteno.common

enum class MarkdownType(val regex: String, val tagLength: Int) {
    LINK("\\[([^\\]]*)\\]\\(([^)]*)\\)", 0),
    BOLD("(?<!\\\\)\\*\\*(.*?)\\*\\*", 2), // **bold**
    ITALIC("(?<!\\\\)\\*(.*?)(?<!\\\\)\\*", 1), // *italic*
    STRIKETHROUGH("(?<!\\\\)~~(.*?)~~", 2) // ~~strikethrough~~
}
