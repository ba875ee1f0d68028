/*
 * Keeps a set of values as a singly linked list with the newest entry at the head, and hands each
 * one to a callback. Adding removes any equal entry first, so each value appears once. Lookup,
 * removal and iteration all walk from the head, comparing by equality.
 */
package com.velvovik.basement

import android.util.Log

@Suppress("unused")
open class CASEvent<T> {

    private var head: Node<T>? = null

    val root: Node<T>?
        get() = head

    fun add(value: T) {
        remove(value)
        head = Node(value, head)
    }

    fun contains(value: T): Boolean {
        var node = head
        while (node != null) {
            if (node.value == value) return true
            node = node.next
        }
        return false
    }

    fun remove(value: T) {
        var node = head
        var prev: Node<T>? = null
        while (node != null) {
            if (node.value == value) {
                if (prev == null) head = node.next
                else prev.next = node.next
                break
            }
            prev = node
            node = node.next
        }
    }

    fun clear() {
        head = null
    }

    fun isEmpty(): Boolean {
        return root == null
    }

    fun forEach(operation: (T) -> Unit) {
        var node = root
        while (node != null) {
            // Next is read before the call, so the operation may remove its own entry without
            // ending the walk. A throw is logged and the walk goes on.
            val next = node.next
            try {
                operation(node.value)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    class Node<T>(val value: T, var next: Node<T>?)
}
