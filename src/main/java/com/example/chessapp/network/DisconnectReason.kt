/*
 * Lists why a game link ended or failed to start, each reason carrying a fixed userText.
 */
package com.example.chessapp.network

enum class DisconnectReason(val userText: String) {
    /**
     * NONE stands for the absence of a failure reason.
     */
    NONE("нет"),
    SERVICE_NOT_FOUND("соперник не найден"),
    SUBSCRIBE_FAILED("не удалось подписаться на данные соперника"),
    CONNECT_FAILED("не удалось подключиться"),
    PEER_CLOSED("соперник закрыл соединение"),
    LINK_LOST("связь потеряна"),
    WRITE_FAILED("не удалось отправить данные"),
    ADVERTISE_FAILED("не удалось начать объявление по Bluetooth"),
    SCAN_FAILED("не удалось начать поиск по Bluetooth"),
}
