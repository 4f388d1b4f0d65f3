/*
 * MCPE+ 辅助脚本（ModPE）
 * 由 MCPE+ 自动导入启动器，进入世界时在聊天栏显示一条提示。
 */
function newLevel() {
    clientMessage("MCPE+ 已加载");
}
