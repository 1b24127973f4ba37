package space.lorleno.clusternode.nats

/** État visible de la liaison vers le coordinateur. */
enum class LinkState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
