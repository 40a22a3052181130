/*
 * Holds a parsed DNS question; end is the byte offset just past its QTYPE and QCLASS.
 */
package dev.melbetia.vpn

class DnsQuestion(val id: Int, val name: String, val qtype: Int, val end: Int)
